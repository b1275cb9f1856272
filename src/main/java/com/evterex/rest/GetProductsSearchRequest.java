/*
 * Runs a title search for shop items without a page parameter and stores both the Product list and
 * the server's page count on a fresh ApiHelper.session. parseNetworkResponse reads the page count
 * header and the status code into fields before parsing, because the inner parser copies both onto
 * the session. The parser turns each element of the reply into a Product. Parse and return run
 * under the ApiHelper.class lock, so the listener receives the session that this parse created.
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

public class GetProductsSearchRequest extends BaseRequest<Session> {

    private int statusCode;
    /**
     * Text of the X-Pagination-Page-Count response header, or null when the header is absent; it
     * is passed on without conversion.
     */
    private String pageCount;

    public GetProductsSearchRequest(String accessToken, String searchText, Map<String, String> params, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        // No page parameter is sent, so the server picks which page to return; the header read
        // below gives the total for later page requests.
        super(Method.GET, "https://api.example/api/web/v1/shop-items/search?access-token=" + accessToken + "&title=" + searchText, params, listener, errorListener);
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return params;
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);
        Logs.debug("response headers " + response.headers);
        // Read before parsing because setPages below uses this field.
        pageCount = response.headers.get("X-Pagination-Page-Count");
        statusCode = response.statusCode;

        synchronized (ApiHelper.class) {
            new SearchProductsParser().parse(response.data);
            // Returned inside the lock so no other request can replace ApiHelper.session between
            // the parse and this read.
            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }

    }

    class SearchProductsParser extends Parser {

        @Override
        protected Object parseNode(JsonNode node) {
            return parseProducts(node);
        }

        // Results are stored in ApiHelper.session; the return value is unused.
        protected Session parseProducts(JsonNode jsonNode) {
            // A new session per response; fields from earlier requests do not survive.
            ApiHelper.session = new Session();

            if (statusCode == 200) {

                ArrayList<Product> allProducts = new ArrayList<>();

                // Iterates the array elements of the reply in order; an empty array gives an empty
                // list that is still stored.
                Iterator<JsonNode> ite = jsonNode.elements();
                while (ite.hasNext()) {
                    JsonNode jsonProduct = ite.next();

                    // findValue finds the first field of that name, this node's own fields first.
                    // A missing key returns null, and asText then throws NullPointerException.
                    String id = jsonProduct.findValue("id").asText();
                    String shopId = jsonProduct.findValue("shop_id").asText();
                    String categoryId = jsonProduct.findValue("category_id").asText();
                    String title = jsonProduct.findValue("title").asText();
                    String stockAvailability = jsonProduct.findValue("stock_availability").asText();
                    String price = jsonProduct.findValue("price").asText();
                    String unit = jsonProduct.findValue("uom").asText();
                    String shopTitle = jsonProduct.findValue("shop_title").asText();
                    String distance = jsonProduct.findValue("distance").asText();

                    Product product = new Product(id, shopId, categoryId, title, stockAvailability, price, unit, distance, shopTitle);

                    allProducts.add(product);
                }

                ApiHelper.session.setProducts(allProducts);
            }

            ApiHelper.session.setStatusCode(statusCode);
            // Set whatever the status, so a non-200 reply can still carry a page count, or null if
            // the header was missing.
            ApiHelper.session.setPages(pageCount);
            return null;
        }
    }
}
