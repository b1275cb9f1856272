/*
 * Fetches the user's order history and turns each element of the JSON array in the reply into a
 * HistoryObject held on a new ApiHelper.session. parseNetworkResponse saves the status code, then
 * the inner parser, under a lock on ApiHelper.class, builds the list only for status 200 and
 * always records the status. The session left in the shared field is returned to the listener.
 */
package com.evterex.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.object.HistoryObject;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;
import com.evterex.utils.Parser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;

//--------------------- История заказов ---------------------

/**
 * возвращает информацию об кратком заказе.
 */

public class GetHistoryRequest extends BaseRequest<Session> {
    /**
     * Status of the reply; set before parsing so the parser can check it.
     */
    private int statusCode;

    public GetHistoryRequest(String accessToken, Response.Listener<Session> responseListener, Response.ErrorListener errorListener) {

        // Only the access token goes into the URL, and no params map is passed, so this request
        // keeps the inherited getHeaders.
        super(Method.GET,
                "https://shop-service.example/api/web/v1/profile/history?access-token="
                        + accessToken, responseListener, errorListener);
        setShouldCache(false);
    }

    @Override
    protected Response<Session> parseNetworkResponse(
            NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);

        // Must precede the parse call because parseSession only builds the list when this is 200.
        statusCode = response.statusCode;

        // Replacing ApiHelper.session and reading it back share one lock on ApiHelper.class, so a
        // parallel reply cannot swap the session in between.
        synchronized (ApiHelper.class) {
            new ObjectHistoryParser().parse(response.data);
            return Response.success(ApiHelper.session,
                    parseCacheHeaders(response));
        }
    }

    class ObjectHistoryParser extends Parser {

        @Override
        protected Object parseNode(JsonNode rootNode) {
            return parseSession(rootNode);
        }

        /**
         * Returns null; the history list reaches the caller through ApiHelper.session.
         */
        protected Session parseSession(JsonNode jsonNode) {
            ApiHelper.session = new Session();
            if (statusCode == 200) {
                ArrayList<HistoryObject> allHistoryObject = new ArrayList<HistoryObject>();
                HistoryObject historyObject = null;
                String date_of_registration = "";
                String model_type = "";
                String model_id = "";
                String title = "";
                String add_info = "";

                // The root is expected to be an array; each element must carry all five keys, and
                // findValue also searches nested objects.
                Iterator<JsonNode> ite = jsonNode.elements();
                while (ite.hasNext()) {
                    JsonNode jsonEntry = ite.next();

                    date_of_registration = jsonEntry.findValue("date_of_registration").asText();
                    model_type = jsonEntry.findValue("model_type").asText();
                    model_id = jsonEntry.findValue("model_id").asText();
                    title = jsonEntry.findValue("title").asText();
                    add_info = jsonEntry.findValue("add_info").asText();

                    historyObject = new HistoryObject(date_of_registration, model_type, model_id, title, add_info);
                    allHistoryObject.add(historyObject);
                }

                // Only set for status 200; otherwise the new session holds just the status code.
                ApiHelper.session.setHistoryObjects(allHistoryObject);
            }
            ApiHelper.session.setStatusCode(statusCode);
            return null;
        }
    }
}
