/*
 * Fetches a shop's product list without naming a page and also records the page count the server
 * reports. parseNetworkResponse reads the pagination header and the status code into fields, then
 * the inner parser builds Product objects from the JSON array into a new ApiHelper.session and
 * stores both values on it. The session left in that shared field is what the listener receives.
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

/**
 * выгрузка продутов для категории магазина
 */

public class GetFoodListProductRequest extends BaseRequest<Session> {
    /**
     * Status of the reply being parsed; the inner parser builds the product list only when it
     * equals 200.
     */
    private int statusCode;
    /**
     * Text of the X-Pagination-Page-Count header, or null when the reply lacks it; it is copied to
     * the session whatever the status.
     */
    private String pageCount;

    /**
     * sectionsParam is appended after the shop id as is, so it must be a ready query fragment that
     * starts with '&', such as "&sections[]=3". No page parameter is sent, so the server picks the
     * page.
     */
    public GetFoodListProductRequest(String accessToken, String shopsIdParam, String sectionsParam,
                                     Map<String, String> params,
                                     Response.Listener<Session> responseListener, Response.ErrorListener errorListener) {
        // With token "abc", shop "7" and fragment "&sections[]=3" the URL ends in
        // shop-items?access-token=abc&id=7&sections[]=3; nothing is encoded.
        super(Method.GET, "https://shop-service.example/api/web/v1/shops/shop-items?access-token=" +
                accessToken + "&id=" + shopsIdParam + sectionsParam, params, responseListener, errorListener);
        // Turns off Volley's response cache so the list and page count always come from the
        // server.
        setShouldCache(false);
    }


    /**
     * The params map given to the constructor is sent as this request's HTTP headers.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return params;
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);
        Logs.debug("response headers " + response.headers);
        // Read before parsing because parseSession copies this field into the session; Map.get
        // gives null when the header is absent.
        pageCount = response.headers.get("X-Pagination-Page-Count");
        statusCode = response.statusCode;
        // Both replacing ApiHelper.session and returning it happen under the ApiHelper.class lock
        // shared with the other requests here, so another reply cannot replace the session between
        // the two.
        synchronized (ApiHelper.class) {
            new FoodListProductParser().parse(response.data);
            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }


    /**
     * Non-static so it can read statusCode and pageCount of the enclosing request.
     */
    private class FoodListProductParser extends Parser {

        @Override
        protected Object parseNode(JsonNode rootNode) {
            return parseSession(rootNode);
        }

        /**
         * парсинг данных продуктов и присвоение значений обьектам в классе
         * Product
         */
        protected Session parseSession(JsonNode jsonNode) {
            // Every reply starts from a new Session, dropping data left by earlier requests.
            ApiHelper.session = new Session();
            if (statusCode == 200) {
                ArrayList<Product> allProducts = new ArrayList<Product>();
                Product product = null;
                String id = "";
                String shopId = "";
                String categoryId = "";
                String title = "";
                String cost = "";
                String default_image = "";
                String distance = "";
                String shopTitle = "";

                // The root is expected to be an array; each element must carry all eight keys, and
                // findValue also looks inside nested objects.
                Iterator<JsonNode> iterator = jsonNode.elements();
                while (iterator.hasNext()) {
                    JsonNode jsonProduct = iterator.next();
                    shopId = jsonProduct.findValue("shop_id").asText();
                    shopTitle = jsonProduct.findValue("shop_title").asText();
                    distance = jsonProduct.findValue("distance").asText();
                    categoryId = jsonProduct.findValue("category_id").asText();
                    id = jsonProduct.findValue("id").asText();
                    title = jsonProduct.findValue("title").asText();
                    cost = jsonProduct.findValue("price").asText();
                    default_image = jsonProduct.findValue("default_image").asText();
                    // Root category id is passed as 0 because this reply does not supply one.
                    product = new Product(id, shopId, categoryId, title, cost, default_image, distance, shopTitle, 0);

                    allProducts.add(product);

                }
                ApiHelper.session.setFoodProducts(allProducts);
            }
            ApiHelper.session.setStatusCode(statusCode);
            // Set outside the status check, so a non-200 reply still carries the page count when
            // the header was sent.
            ApiHelper.session.setPages(pageCount);

            return null;
        }
    }
}
