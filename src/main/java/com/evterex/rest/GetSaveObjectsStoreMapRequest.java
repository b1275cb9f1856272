/*
 * Fetches the saved items for a given id from the shops/saved-items endpoint and stores them as
 * ObjectBasket entries on the shared ApiHelper.session. parseNetworkResponse saves the status code
 * to a field, then runs the inner ProductsStoreMapParser. That parser reads the field, replaces
 * the session and fills its basket list, all under the ApiHelper.class lock that the sale requests
 * also use.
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

public class GetSaveObjectsStoreMapRequest extends BaseRequest<Session> {
    /**
     * Must be assigned before parse, since the inner parser checks it.
     */
    private int statusCode;

    public GetSaveObjectsStoreMapRequest(String accessToken, String id, Map<String, String> mapParams, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        // The token and id are concatenated into the query without encoding.
        super(Method.GET,   "https://shop.example/api/web/v1/shops/saved-items?access-token=" +
                accessToken + "&id=" + id, mapParams, listener, errorListener);
        // No Volley cache entry, so each load reaches the server.
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The inherited params map is sent as the request headers.
        return this.params;
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);

        statusCode = response.statusCode;
        // The shared lock keeps another request from replacing ApiHelper.session between parsing
        // and returning it.
        synchronized (ApiHelper.class) {
            new ProductsStoreMapParser().parse(response.data);
            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    class ProductsStoreMapParser extends Parser {

        @Override
        protected Object parseNode(JsonNode rootNode) {
            return parseSession(rootNode);
        }

        protected Session parseSession(JsonNode jsonNode) {
            // A new Session per reply, so a sales list set by an earlier request is no longer on
            // ApiHelper.session.
            ApiHelper.session = new Session();
            // Only a 200 builds the basket list; other codes record just the status.
            if (statusCode == 200) {
                ArrayList<ObjectBasket> objectBaskets = new ArrayList<>();
                Iterator<JsonNode> ite = jsonNode.elements();
                while (ite.hasNext()) {
                    // Each root element is one saved item, taken in reply order.
                    JsonNode jsonItem = ite.next();

                    // findValue also searches nested objects, taking the first match in field
                    // order.
                    String id      = jsonItem.findValue("id").asText();
                    String shopId  = jsonItem.findValue("shop_id").asText();
                    String itemId  = jsonItem.findValue("item_id").asText();
                    // The JSON key item_type feeds the type argument.
                    String type   = jsonItem.findValue("item_type").asText();
                    String shopTitle   = jsonItem.findValue("shop_title").asText();
                    String title   = jsonItem.findValue("title").asText();
                    String price    = jsonItem.findValue("price").asText();
                    String isChanged = jsonItem.findValue("is_changed").asText();
                    String isChecked  = jsonItem.findValue("is_checked").asText();
                    // The JSON key uom is read into unit.
                    String unit  = jsonItem.findValue("uom").asText();
                    String distance  = jsonItem.findValue("distance").asText();

                     // Eleven strings passed by position, so their order must follow the
                     // ObjectBasket constructor's parameters.
                     ObjectBasket  object = new ObjectBasket (id, shopId, itemId, type, shopTitle, title,  price, isChanged, isChecked, unit,  distance );
                    // Заполняем масив
                    objectBaskets.add(object);

                }

                // An empty reply array stores an empty, non-null list.
                ApiHelper.session.setObjectBaskets (objectBaskets) ;
            }

            ApiHelper.session.setStatusCode(statusCode);
            // The result is read from ApiHelper.session; this value is discarded.
            return null;
        }
    }

}
