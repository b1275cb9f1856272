/*
 * Fetches the count of saved items in the user's profile and places it, as text, on a fresh shared
 * ApiHelper.session. The status code is stored in a field before parsing because the inner parser
 * checks it. The count and the code are set only for a 200 reply. Parsing and returning the
 * session happen under one lock on ApiHelper.class.
 */
package com.evterex.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;
import com.evterex.utils.Parser;
import com.fasterxml.jackson.databind.JsonNode;

public class GetCountObjectBasketRequest extends BaseRequest<Session> {

    /**
     * Written before the parser runs and read inside parseSession.
     */
    private int statusCode;

    public GetCountObjectBasketRequest(String token, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "https://shop.example/api/web/v1/profile/saved-items-count?access-token=" + token, listener, errorListener);

        setShouldCache(shouldCache);
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);

        statusCode = response.statusCode;

        Parser parser = new CountResultParser();
        synchronized (ApiHelper.class) {
            // The lock keeps another request from replacing the static session between parse and
            // Response.success.
            parser.parse(response.data);

            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    class CountResultParser extends Parser {

        @Override
        protected Object parseNode(JsonNode node) {
            return parseSession(node);
        }

        protected Session parseSession(JsonNode node) {

            // Replaced on every reply, so a count from an earlier call is not carried over.
            ApiHelper.session = new Session();

            if (statusCode == 200) {

                // The body is read as one JSON value, so a body of 7 gives "7". Jackson's asText
                // returns an empty string for an object or array body.
                String countObjectBasket = node.asText();

                Logs.debug("Count object basket " + countObjectBasket);

                // Both setters run only in the 200 branch. Any other status returns the new
                // session without a count or a code set here.
                ApiHelper.session.setObjectBasketCount(countObjectBasket);
                ApiHelper.session.setStatusCode(statusCode);
            }
            return null;
        }
    }
}
