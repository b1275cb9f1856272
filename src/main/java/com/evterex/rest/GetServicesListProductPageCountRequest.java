/*
 * Requests one numbered page of a shop's item list and turns each element of the JSON response
 * into a Product stored in the shared ApiHelper.session. The constructor builds the GET URL from
 * the token, page, shop id and a raw condition suffix, and turns caching off. parseNetworkResponse
 * records the status code first, because the inner parser reads it to decide whether to build
 * products. It then parses and returns the session under a lock on ApiHelper.class, so that no
 * other request locking that class can swap the session between parsing and handing it to the
 * listener.
 */
package com.evterex.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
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

public class GetServicesListProductPageCountRequest extends BaseRequest<Session> {

    /**
     * Set by parseNetworkResponse before parsing and read by the inner parser through the
     * enclosing instance.
     */
    private int statusCode;

    public GetServicesListProductPageCountRequest(String accessToken, String shopId, String condition, Map<String, String> params, String page,
                                                  Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        // Example: token "abc", page "2", shopId "7" and condition "&category_id=5" give
        // .../shop-items?access-token=abc&page=2&id=7&category_id=5. This means condition must be
        // empty or start with "&".
        super(
                Request.Method.GET,
                "https://shop-api.example/api/web/v1/shops/shop-items?access-token=" + accessToken + "&page=" + page + "&id=" + shopId + condition ,
                params,
                listener,
                errorListener);
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The params map given to the constructor is sent as the HTTP request headers, not as
        // query parameters.
        return params;
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {

        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);

        statusCode = response.statusCode;

        ServicesListProductParser parser = new ServicesListProductParser();
        // The lock covers both the replacement of ApiHelper.session inside the parser and the read
        // of it below, so concurrent requests that lock the same class cannot interleave between
        // the two.
        synchronized (ApiHelper.class) {
            parser.parse(response.data);

            // the parser stores its result in the shared session
            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    private class ServicesListProductParser extends Parser {

        @Override
        protected Object parseNode(JsonNode jsonNode) {
            return parseServicesListProductPage(jsonNode);
        }

        protected Session parseServicesListProductPage(JsonNode jsonNode) {

            // Replaced on every parse, whatever the status code, so the listener receives an
            // object built for this response.
            ApiHelper.session = new Session();

            // For any other code that reaches here, the session carries only the status code and
            // no product list.
            if (statusCode == 200) {

                ArrayList<Product> allProducts = new ArrayList<Product>();

                // Each element of the root becomes one Product, in response order; an empty array
                // yields an empty list.
                for (Iterator<JsonNode> ite = jsonNode.elements(); ite.hasNext(); ) {

                    JsonNode jsonGroupProduct =  ite.next();

                    // Every listed field must exist in each item. findValue returns null for an
                    // absent name, and asText would then throw.
                    String shopId = jsonGroupProduct.findValue("shop_id").asText();
                    String shopName = jsonGroupProduct.findValue("shop_title").asText();
                    String distance = jsonGroupProduct.findValue("distance").asText();

                    String categoryId = jsonGroupProduct.findValue("category_id").asText();
                    String productId = jsonGroupProduct.findValue("id").asText();
                    String productName = jsonGroupProduct.findValue("title").asText();
                    String price = jsonGroupProduct.findValue("price").asText();
                    String productImage = jsonGroupProduct.findValue("default_image").asText();

                    Product product = new Product(productId, shopId, categoryId, productName, price, productImage, distance, shopName, 0);

                    allProducts.add(product);
                }

                ApiHelper.session.setServicesProducts(allProducts);
            }

            ApiHelper.session.setStatusCode(statusCode);

            // The result travels through ApiHelper.session, not through this return value.
            return null;
        }
    }
}
