/*
 * Asks the server how many new discounts the user has and stores the reply, as text, in a fresh
 * shared Session. The status is saved before parsing, parsing runs under the ApiHelper.class lock,
 * and the Session read back after parsing is what the listener receives.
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

public class GetNewDiscountsRequest extends BaseRequest<Session> {

    private int statusCode;

    public GetNewDiscountsRequest(String tokenId, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "https://store-api.example/api/web/v1/profile/new-discounts-count?access-token=" + tokenId, listener, errorListener);

        setShouldCache(false);
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);

        statusCode = response.statusCode;

        synchronized (ApiHelper.class) {
            new DiscountResultParser().parse(response.data);

            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    class DiscountResultParser extends Parser {

        @Override
        protected Object parseNode(JsonNode node) {
            return parseNewDiscountCount(node);
        }

        protected Session parseNewDiscountCount(JsonNode node) {
            ApiHelper.session = new Session();

            // Both the count and the status code are set only for a 200; any other status leaves
            // the new Session with neither.
            if (statusCode == 200) {
                // The whole body node is taken as one value; asText on an object or array node
                // gives an empty string rather than its contents.
                String countDiscount = node.asText();
                Logs.debug("Count new discount " + countDiscount);

                ApiHelper.session.setNewDiscountCount(countDiscount);
                ApiHelper.session.setStatusCode(statusCode);
            }

            return null;
        }
    }

}
