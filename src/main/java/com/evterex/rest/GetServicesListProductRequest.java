/*
 * Requests a shop's item listing with no page parameter and turns each element of the JSON
 * response into a Product. It also records the total page count taken from a response header.
 * parseNetworkResponse captures the status code and that header into fields, and then the inner
 * parser reads both while filling a new ApiHelper.session. Parsing and returning the session run
 * under a lock on ApiHelper.class, so the session handed to the listener is the one just built.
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

public class GetServicesListProductRequest extends BaseRequest<Session> {

    private int statusCode;
    /**
     * Raw header text, passed to the session unchanged. It is null if the response lacks
     * X-Pagination-Page-Count.
     */
    private String pageCount;

    public GetServicesListProductRequest(String accessToken, String shopId, String condition, Map<String, String> params,
                                         Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        // Example: token "abc", shopId "7", condition "&category_id=5" give
        // .../shop-items?access-token=abc&id=7&category_id=5. This means condition must be empty
        // or begin with "&".
        super(
                Request.Method.GET,
                "https://shop-api.example/api/web/v1/shops/shop-items?access-token=" + accessToken + "&id=" + shopId + condition ,
                params,
                listener,
                errorListener);
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The constructor's params map is returned as the request headers.
        return params;
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {

        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);
        Logs.debug("response headers " + response.headers);

        // total number of pages is sent in a response header
        pageCount = response.headers.get("X-Pagination-Page-Count");
        // Both fields must be assigned before the parser is created and run, since it reads them.
        statusCode = response.statusCode;

        ServicesListProductParser parser = new ServicesListProductParser();
        // Holding the lock across parse and the read of ApiHelper.session keeps another request
        // from replacing the session in between.
        synchronized (ApiHelper.class) {
            parser.parse(response.data);

            // the parser stores its result in the shared session
            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    private class ServicesListProductParser extends Parser {

        @Override
        protected Object parseNode(JsonNode jsonNode) {
            return parseServicesListProducts(jsonNode);
        }

        protected Session parseServicesListProducts(JsonNode jsonNode) {

            // A new Session replaces the shared one on every parse, including non-200 responses.
            ApiHelper.session = new Session();

            if (statusCode == 200) {

                ArrayList<Product> allProducts = new ArrayList<Product>();

                // One Product per element of the root, in order; an empty array gives an empty
                // list.
                for (Iterator<JsonNode> ite = jsonNode.elements(); ite.hasNext(); ) {

                    JsonNode jsonGroupProduct =  ite.next();

                    // Each listed field must be present in every item, because findValue returns
                    // null when a name is absent and asText would throw.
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
            // Set whatever the status code, so the page count and status code are read from the
            // same session.
            ApiHelper.session.setPages(pageCount);

            // Callers get the data from ApiHelper.session; this return value is null.
            return null;
        }
    }
}
