/*
 * Loads one page of a shop's non-food items and converts the JSON array into Product objects,
 * placed in a freshly created shared Session. The caller picks the page, the shop and the category
 * filter through the URL, and the header map given as params is sent with the request. Parsing
 * runs under the ApiHelper.class lock after statusCode is recorded, since the inner parser
 * branches on it. Unlike the unpaged variant, it reads no pagination header.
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

public class GetNonFoodListProductPageCountRequest extends BaseRequest<Session> {

    private int statusCode;


    public GetNonFoodListProductPageCountRequest(String token, String idShop, String idCategories,
                                                 Map<String, String> params, String currentPage,
                                                 Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        // idCategories is concatenated straight after idShop with no separator, so it must carry
        // its own leading "&" if it adds parameters. With idShop "5" and an empty idCategories,
        // the URL ends in "&id=5". currentPage is placed into the URL as is.
        super(Method.GET, "https://store-api.example/api/web/v1/shops/shop-items?access-token=" + token + "&page=" + currentPage
                + "&id=" + idShop + idCategories, params, listener, errorListener);

        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The inherited params map becomes the request's HTTP headers, not query parameters.
        return params;
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);

        statusCode = response.statusCode;

        synchronized (ApiHelper.class) {
            new NonFoodListProductParser().parse(response.data);

            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    private class NonFoodListProductParser extends Parser {

        @Override
        protected Object parseNode(JsonNode node) {
            return parseProductPage(node);
        }

        protected Session parseProductPage(JsonNode node) {
            ApiHelper.session = new Session();

            // Only a 200 fills the product list; other codes leave the Session holding just the
            // status code.
            if (statusCode == 200) {
                ArrayList<Product> products = new ArrayList<>();

                for (Iterator<JsonNode> it = node.elements(); it.hasNext(); ) {
                    JsonNode jsonProduct = it.next();

                    // findValue searches nested nodes too and returns null when a key is absent,
                    // so each element needs all eight keys or asText throws. Every value is kept
                    // as text, price and distance included.
                    String shop_id = jsonProduct.findValue("shop_id").asText();
                    String shop_title = jsonProduct.findValue("shop_title").asText();
                    String distance = jsonProduct.findValue("distance").asText();
                    String category_id = jsonProduct.findValue("category_id").asText();
                    String id = jsonProduct.findValue("id").asText();
                    String title = jsonProduct.findValue("title").asText();
                    String price = jsonProduct.findValue("price").asText();
                    String default_image = jsonProduct.findValue("default_image").asText();

                    // The last constructor argument is always 0 for products built here.
                    Product product = new Product(id, shop_id, category_id, title, price,
                            default_image, distance, shop_title, 0);
                    products.add(product);
                }

                ApiHelper.session.setNonFoodProducts(products);
            }

            ApiHelper.session.setStatusCode(statusCode);

            return null;
        }
    }
}
