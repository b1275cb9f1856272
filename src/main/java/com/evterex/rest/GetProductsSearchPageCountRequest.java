/*
 * Runs a title search for shop items at a requested page and stores the resulting Product list on
 * a fresh ApiHelper.session. parseNetworkResponse saves the status code first, and then the inner
 * parser, which needs that code, walks each element of the reply and builds one Product per
 * element. Parse and return share a lock on ApiHelper.class, so the returned session is the one
 * just built. The pagination header is not read here, so setPages is never called on this session.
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

public class GetProductsSearchPageCountRequest extends BaseRequest<Session> {

    private int statusCode;

    public GetProductsSearchPageCountRequest(String accessToken, String searchText, Map<String, String> params, String page, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        // e.g. token "abc", text "milk" and page "2" give
        // .../shop-items/search?access-token=abc&title=milk&page=2.
        super(Method.GET, "https://api.example/api/web/v1/shop-items/search?access-token=" + accessToken + "&title=" + searchText + "&page=" + page, params, listener, errorListener);
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The returned map is sent as the HTTP headers of the request.
        return params;
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);
        // Must be assigned before parsing, since the parser's 200 check reads this field.
        statusCode = response.statusCode;

        synchronized (ApiHelper.class) {
            new SearchProductsParser().parse(response.data);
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
            // Replaced on each response so that products from an earlier search are not kept.
            ApiHelper.session = new Session();

            if (statusCode == 200) {

                ArrayList<Product> allProducts = new ArrayList<>();

                // On a JSON array this visits each element in order. An empty array leaves
                // allProducts empty, and the empty list is still set on the session.
                Iterator<JsonNode> ite = jsonNode.elements();
                while (ite.hasNext()) {
                    JsonNode jsonProduct = ite.next();

                    String id = jsonProduct.findValue("id").asText();
                    String shopId = jsonProduct.findValue("shop_id").asText();
                    String categoryId = jsonProduct.findValue("category_id").asText();
                    String title = jsonProduct.findValue("title").asText();
                    String stockAvailability = jsonProduct.findValue("stock_availability").asText();
                    String price = jsonProduct.findValue("price").asText();
                    String unit = jsonProduct.findValue("uom").asText();
                    String shopTitle = jsonProduct.findValue("shop_title").asText();
                    String distance = jsonProduct.findValue("distance").asText();

                    // The constructor takes distance before shopTitle, the reverse of the order
                    // they are read above.
                    Product product = new Product(id, shopId, categoryId, title, stockAvailability, price, unit, distance, shopTitle);

                    allProducts.add(product);
                }

                ApiHelper.session.setProducts(allProducts);
            }

            // Recorded for every status; on a non-200 reply the session has no product list set.
            ApiHelper.session.setStatusCode(statusCode);
            return null;
        }
    }
}
