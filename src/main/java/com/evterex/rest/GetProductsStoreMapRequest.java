/*
 * Searches shop items by title within one shop and stores the Product list plus the page count
 * header on a fresh ApiHelper.session. parseNetworkResponse captures the page count and status
 * code into fields, then the inner parser builds one Product per element of the reply and writes
 * both values to the session. The parse and the return of the session run under a lock on
 * ApiHelper.class, so another request's parse cannot replace the session between them. No page
 * parameter is sent; the page count header reports how many pages exist.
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

public class GetProductsStoreMapRequest extends BaseRequest<Session> {

    private int statusCode;
    /**
     * Holds the X-Pagination-Page-Count header text, or null when the server sends none.
     */
    private String pageCount;

    public GetProductsStoreMapRequest(String accessToken, String searchText, String shopId, Map<String, String> params, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        // e.g. token "abc", text "milk" and shop "7" give
        // .../shop-items/search?access-token=abc&title=milk&shop_id=7.
        super(Method.GET, "https://api.example/api/web/v1/shop-items/search?access-token=" + accessToken + "&title=" + searchText + "&shop_id=" + shopId, params, listener, errorListener);
        setShouldCache(false);
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);
        Logs.debug("response allPage " + response.headers);
        // Must run before parsing, since the parser passes this field to setPages.
        pageCount = response.headers.get("X-Pagination-Page-Count");
        // Also needed before parsing: the parser only builds products when this is 200.
        statusCode = response.statusCode;

        synchronized (ApiHelper.class) {
            new SearchProductsMapParser().parse(response.data);
            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }

    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Volley sends the returned inherited params map as HTTP headers.
        return params;
    }

    class SearchProductsMapParser extends Parser {

        @Override
        protected Object parseNode(JsonNode node) {
            return parseProducts(node);
        }

        // Results are stored in ApiHelper.session; the return value is unused.
        protected Session parseProducts(JsonNode jsonNode) {
            // Each response starts a new session, so results from another search are not mixed in.
            ApiHelper.session = new Session();

            if (statusCode == 200) {

                ArrayList<Product> allProducts = new ArrayList<>();

                // Walks the elements of the reply in order; an empty array yields an empty product
                // list, which is still stored.
                Iterator<JsonNode> ite = jsonNode.elements();
                while (ite.hasNext()) {
                    JsonNode jsonProduct = ite.next();

                    // findValue takes the first field of that name, this node's own fields first;
                    // a missing key gives null, and asText then throws NullPointerException.
                    String id = jsonProduct.findValue("id").asText();
                    String shopId = jsonProduct.findValue("shop_id").asText();
                    String categoryId = jsonProduct.findValue("category_id").asText();
                    String title = jsonProduct.findValue("title").asText();
                    String stockAvailability = jsonProduct.findValue("stock_availability").asText();
                    String price = jsonProduct.findValue("price").asText();
                    String unit = jsonProduct.findValue("uom").asText();
                    String shopTitle = jsonProduct.findValue("shop_title").asText();
                    String distance = jsonProduct.findValue("distance").asText();

                    // distance is passed before shopTitle, the reverse of the read order above.
                    Product product = new Product(id, shopId, categoryId, title, stockAvailability, price, unit, distance, shopTitle);

                    allProducts.add(product);
                }

                ApiHelper.session.setProducts(allProducts);
            }

            ApiHelper.session.setStatusCode(statusCode);
            // Applied for any status, so a failed reply still reports the header's page count or
            // null.
            ApiHelper.session.setPages(pageCount);
            return null;
        }
    }

}
