/*
 * Sends a delivery order as a raw JSON body through Volley's JsonRequest rather than BaseRequest.
 * On success, a new shared Session holding only the status code is built under the ApiHelper class
 * lock and passed to the listener. On failure, parseNetworkError fills ApiHelper.errorMessage from
 * the error body before Volley's own error handling continues: a list of messages for status 422,
 * a single message otherwise.
 */
package com.evterex.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.ErrorMessage;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class SendDataDeliverJSONRequest extends JsonRequest<Session> {

    public SendDataDeliverJSONRequest(String token, String postBody, Response.Listener<Session> listener,
									  Response.ErrorListener errorListener) {
        // postBody is sent as the request body exactly as given, so it must already be JSON text.
        super(Method.POST, "https://api.example/api/web/v1/profile/order-delivery?access-token=" + token, postBody,
                listener, errorListener);

        setShouldCache(false);

        // The query holds the access token, so only the path is logged
        Logs.debug("getUrl " + getUrl().substring(0, getUrl().indexOf('?')));
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);

        synchronized (ApiHelper.class) {
            ApiHelper.session = new Session();
            ApiHelper.session.setStatusCode(response.statusCode);

            // HttpHeaderParser supplies the cache entry here, because JsonRequest has no
            // parseCacheHeaders helper of its own.
            return Response.success(ApiHelper.session, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {

        Logs.error("parseNetworkError call");

        if (volleyError != null) {
            Logs.error("volleyError1 " + volleyError.getMessage());
            // A new ErrorMessage replaces the earlier one for any non-null error, even when no
            // response arrived. It stays empty when there is no body to read.
            ApiHelper.errorMessage = new ErrorMessage();
            if (volleyError.networkResponse != null) {
                Logs.error("volleyError2 " + new String(volleyError.networkResponse.data));
                Logs.error("volleyError2 Код ошибки " + volleyError.networkResponse.statusCode);

                ObjectMapper mapper = new ObjectMapper();
                try {
                    // The body is decoded with the platform default charset. Text that is not
                    // valid JSON throws an IOException, which is caught, leaving the ErrorMessage
                    // empty.
                    JsonNode jsonNode = mapper.readTree(new String(volleyError.networkResponse.data));

                    // 422 carries a list of validation errors, others a single message
                    if (volleyError.networkResponse.statusCode == 422) {
                        // For a body of [{"field":"x","message":"A"},{"field":"y","message":"B"}],
                        // the list becomes A, B, in reply order.
                        ArrayList<String> errorList = new ArrayList<>();
                        for (Iterator<JsonNode> ite = jsonNode.elements(); ite.hasNext(); ) {
                            JsonNode jsonError = ite.next();
                            String errorText = jsonError.findValue("message").asText();
                            errorList.add(errorText);
                        }
                        ApiHelper.errorMessage.setErrors(errorList);
                    } else {
                        String errorText = jsonNode.findValue("message").asText();
                        ApiHelper.errorMessage.setMessage(errorText);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The incoming error is still passed on, so the error listener runs after
        // ApiHelper.errorMessage has been filled.
        return super.parseNetworkError(volleyError);
    }



}
