/*
 * Fetches one numbered page of a title search within one shop and stores the Product list on a
 * fresh ApiHelper.session. parseNetworkResponse records the status code, then the inner parser
 * builds one Product per element of the reply when that code is 200. The parse and the return of
 * the session happen under a lock on ApiHelper.class, so the session handed to the listener is the
 * one this parse made. The pagination header is not read, so setPages is never called on this
 * session.
 */
package com.evterex.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.object.Product;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;
import com.evterex.utils.Parser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class GetProductsStorePageCountMapRequest extends BaseRequest<Session> {

    private int statusCode;

    public GetProductsStorePageCountMapRequest(String accessToken, String searchText, String shopId, Map<String, String> params, String page, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        // e.g. token "abc", text "milk", shop "7" and page "3" give
        // ...&title=milk&shop_id=7&page=3.
        super(Method.GET, "https://api.example/api/web/v1/shop-items/search?access-token=" + accessToken + "&title=" + searchText + "&shop_id=" + shopId + "&page=" + page, params, listener, errorListener);
        setShouldCache(false);
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);
        // Assigned before the parser runs, since the parser checks it.
        statusCode = response.statusCode;

        synchronized (ApiHelper.class) {
            new SearchProductsMapParser().parse(response.data);
            // Read inside the lock so another request cannot replace ApiHelper.session after this
            // parse.
            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }

    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The inherited params map is what Volley sends as HTTP headers.
        return params;
    }

    class SearchProductsMapParser extends Parser {

        @Override
        protected Object parseNode(JsonNode node) {
            return parseProducts(node);
        }

        // Results are stored in ApiHelper.session; the return value is unused.
        protected Session parseProducts(JsonNode jsonNode) {
            // Starts a new session per response, so nothing from earlier pages remains on it.
            ApiHelper.session = new Session();

            if (statusCode == 200) {

                ArrayList<Product> allProducts = new ArrayList<>();

                // Visits each array element in order; an empty page produces an empty list that is
                // still set on the session.
                Iterator<JsonNode> ite = jsonNode.elements();
                while (ite.hasNext()) {
                    JsonNode jsonProduct = ite.next();

                    // findValue takes the first field of that name, checking this node's own
                    // fields before nested ones; a missing key gives null, and asText then throws
                    // NullPointerException.
                    String id = jsonProduct.findValue("id").asText();
                    String shopId = jsonProduct.findValue("shop_id").asText();
                    String categoryId = jsonProduct.findValue("category_id").asText();
                    String title = jsonProduct.findValue("title").asText();
                    String stockAvailability = jsonProduct.findValue("stock_availability").asText();
                    String price = jsonProduct.findValue("price").asText();
                    String unit = jsonProduct.findValue("uom").asText();
                    String shopTitle = jsonProduct.findValue("shop_title").asText();
                    String distance = jsonProduct.findValue("distance").asText();

                    // The constructor takes distance before shopTitle.
                    Product product = new Product(id, shopId, categoryId, title, stockAvailability, price, unit, distance, shopTitle);

                    allProducts.add(product);
                }

                ApiHelper.session.setProducts(allProducts);
            }

            // Set on every path; a non-200 reply leaves only this on the session.
            ApiHelper.session.setStatusCode(statusCode);
            return null;
        }
    }

}
