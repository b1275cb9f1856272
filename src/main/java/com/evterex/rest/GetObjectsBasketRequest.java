/*
 * Fetches the user's saved items and maps each JSON array element to an ObjectBasket held in a
 * fresh shared Session. The caller's map is sent as request headers, the token goes in the query
 * string, and caching is off. statusCode is stored before parsing under the ApiHelper.class lock,
 * because the parser uses it to decide whether to build the list. The listener then gets the
 * Session the parser left in ApiHelper.session.
 */
package com.evterex.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.object.ObjectBasket;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;
import com.evterex.utils.Parser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class GetObjectsBasketRequest extends BaseRequest<Session> {

    private int statusCode;

    public GetObjectsBasketRequest(String tokenId, Map<String, String> params,
                                   Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "https://store-api.example/api/web/v1/profile/saved-items?access-token=" + tokenId, params, listener, errorListener);

        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Returns the inherited params field as the headers, so what the caller passed as params
        // goes out as HTTP headers.
        return params;
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);

        statusCode = response.statusCode;

        synchronized (ApiHelper.class) {
            new ObjectBasketParser().parse(response.data);

            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    class ObjectBasketParser extends Parser {

        @Override
        protected Object parseNode(JsonNode node) {
            return parseBasket(node);
        }

        protected Session parseBasket(JsonNode node) {
            ApiHelper.session = new Session();

            // Only a 200 fills the basket list; otherwise the Session holds only the status code.
            if (statusCode == 200) {
                ArrayList<ObjectBasket> objectBaskets = new ArrayList<>();

                for (Iterator<JsonNode> it = node.elements(); it.hasNext(); ) {
                    JsonNode jsonItem = it.next();

                    // All eleven keys must be present in each element, at any depth, since
                    // findValue returns null for a missing key and asText would then throw. Flags
                    // such as is_changed and is_checked stay as text, whatever JSON type they
                    // arrive in.
                    String id = jsonItem.findValue("id").asText();
                    String shop_id = jsonItem.findValue("shop_id").asText();
                    String item_id = jsonItem.findValue("item_id").asText();
                    String item_type = jsonItem.findValue("item_type").asText();
                    String shop_title = jsonItem.findValue("shop_title").asText();
                    String title = jsonItem.findValue("title").asText();
                    String price = jsonItem.findValue("price").asText();
                    String is_changed = jsonItem.findValue("is_changed").asText();
                    String is_checked = jsonItem.findValue("is_checked").asText();
                    String uom = jsonItem.findValue("uom").asText();
                    String distance = jsonItem.findValue("distance").asText();

                    // Arguments are passed in the same order they are read above.
                    ObjectBasket objectBasket = new ObjectBasket(id, shop_id, item_id, item_type,
                            shop_title, title, price, is_changed, is_checked, uom, distance);
                    objectBaskets.add(objectBasket);
                }

                ApiHelper.session.setObjectBaskets(objectBaskets);
            }

            ApiHelper.session.setStatusCode(statusCode);

            return null;
        }
    }

}
