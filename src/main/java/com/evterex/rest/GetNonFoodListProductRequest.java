/*
 * Loads a shop's non-food items without choosing a page and converts the JSON array into Product
 * objects. It also passes on the server's page count from the X-Pagination-Page-Count response
 * header. Both the header value and the status code are stored in fields before parsing, because
 * the inner parser reads them when it rebuilds the shared ApiHelper.session under the
 * ApiHelper.class lock. The caller's header map is sent as the request headers.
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

public class GetNonFoodListProductRequest extends BaseRequest<Session> {

    private String pageCount;
    private int statusCode;


    public GetNonFoodListProductRequest(String token, String idShop, String idCategories,
                                        Map<String, String> params,
                                        Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        // Unlike the paged variant, no page parameter is added. idCategories again follows idShop
        // directly, with no separator.
        super(Method.GET, "https://store-api.example/api/web/v1/shops/shop-items?access-token=" + token
                + "&id=" + idShop + idCategories, params, listener, errorListener);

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

        // headers.get returns null when the header is absent, and that null is then stored as the
        // page count.
        pageCount = response.headers.get("X-Pagination-Page-Count");

        statusCode = response.statusCode;

        synchronized (ApiHelper.class) {
            new NonFoodListProductParser().parse(response.data);

            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    private class NonFoodListProductParser extends Parser {

        @Override
        protected Object parseNode(JsonNode node) {
            return parseProducts(node);
        }

        protected Session parseProducts(JsonNode node) {
            ApiHelper.session = new Session();

            // Products are built only for a 200 response.
            if (statusCode == 200) {
                ArrayList<Product> products = new ArrayList<>();

                for (Iterator<JsonNode> it = node.elements(); it.hasNext(); ) {
                    JsonNode jsonProduct = it.next();

                    // Every element must hold all eight keys; a missing one makes findValue return
                    // null and asText throw.
                    String shop_id = jsonProduct.findValue("shop_id").asText();
                    String shop_title = jsonProduct.findValue("shop_title").asText();
                    String distance = jsonProduct.findValue("distance").asText();
                    String category_id = jsonProduct.findValue("category_id").asText();
                    String id = jsonProduct.findValue("id").asText();
                    String title = jsonProduct.findValue("title").asText();
                    String price = jsonProduct.findValue("price").asText();
                    String default_image = jsonProduct.findValue("default_image").asText();

                    Product product = new Product(id, shop_id, category_id, title, price,
                            default_image, distance, shop_title, 0);
                    products.add(product);
                }

                ApiHelper.session.setNonFoodProducts(products);
            }

            // Status and page count are set for every response, so a failed request still reports
            // the header's page count, or null if the header is absent.
            ApiHelper.session.setStatusCode(statusCode);
            ApiHelper.session.setPages(pageCount);

            return null;
        }
    }
}
