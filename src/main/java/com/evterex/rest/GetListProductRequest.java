/*
 * Fetches the product feed without naming a page, for all sections or for one section, and also
 * records the page count the server reports. The reply, an array of shops each holding a
 * feed_items array, is flattened into one list of Product objects that copy their shop's id,
 * title, distance and category id. parseNetworkResponse saves the pagination header and status
 * code, then the inner parser fills a new ApiHelper.session under a lock on ApiHelper.class.
 * Whether a section id was given decides which session setter gets the list.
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

//--------------------- выгрузка списка продутов ---------------------

/**
 * выгрузка продовв пользователю для ленты, секции лента, страница
 */

public class GetListProductRequest extends BaseRequest<Session> {
    /**
     * Status of the reply; the parser builds products only when it is 200.
     */
    private int statusCode;
    /**
     * Text of the X-Pagination-Page-Count header, or null when the reply has none; stored on the
     * session for any status.
     */
    private String pageCount;
    /**
     * Null for the constructor without a section; it decides whether the list goes to
     * setAllProducts or setProducts.
     */
    private String sectionId;

    public GetListProductRequest(String accessToken,
                                 Map<String, String> params,
                                 Response.Listener<Session> responseListener, Response.ErrorListener errorListener) {
        // With token "abc" the URL ends in feed?access-token=abc; no page is named, so the server
        // picks it.
        super(Method.GET, "https://shop-service.example/api/web/v1/shops/feed?access-token=" + accessToken, params, responseListener, errorListener);
        setShouldCache(false);
    }

    /**
     * @param sectionsId       id секции
     */
    public GetListProductRequest(String accessToken, String sectionsId, Map<String, String> params,
                                 Response.Listener<Session> responseListener, Response.ErrorListener errorListener) {
        // With section "5" and token "abc" the URL ends in feed?sections[]=5&access-token=abc;
        // values are joined without encoding.
        super(Method.GET, "https://shop-service.example/api/web/v1/shops/feed?sections[]=" + sectionsId + "&access-token=" + accessToken, params, responseListener, errorListener);
        // Kept so the parser files the list under setProducts rather than setAllProducts.
        sectionId = sectionsId;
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
        // Read before parsing because parseSession copies this field into the session.
        pageCount = response.headers.get("X-Pagination-Page-Count");
        statusCode = response.statusCode;
        // Replacing ApiHelper.session and reading it back share the ApiHelper.class lock, so a
        // parallel reply cannot swap the session in between.
        synchronized (ApiHelper.class) {
            new ListProductParser().parse(response.data);
            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    /**
     * Non-static so it can read statusCode, pageCount and sectionId of the enclosing request.
     */
    private class ListProductParser extends Parser {

        @Override
        protected Object parseNode(JsonNode rootNode) {
            return parseSession(rootNode);
        }

        /**
         * парсинг данных продуктов и присвоение значений обьектам в классе
         * Product
         */
        protected Session parseSession(JsonNode jsonNode) {
            // Each reply starts from a new Session, so data from earlier requests is dropped.
            ApiHelper.session = new Session();
            if (statusCode == 200) {
                ArrayList<Product> allProducts = new ArrayList<Product>();
                Product product = null;
                String id = "";
                String shopId = "";
                String categoryId = "";
                String title = "";

                String default_image = "";
                String distance = "";
                String shopTitle = "";
                // Only products carry this; asInt yields 0 when the value is not numeric.
                int rootCategoryId = 0;

                String cost = "";

                Iterator<JsonNode> iterator = jsonNode.elements();
                while (iterator.hasNext()) {
                    JsonNode jsonStore = iterator.next();
                    // Shop fields are read once per shop and reused for each of its products;
                    // findValue also searches nested objects.
                    shopId = jsonStore.findValue("id").asText();
                    shopTitle = jsonStore.findValue("title").asText();
                    distance = jsonStore.findValue("distance").asText();
                    categoryId = jsonStore.findValue("category_id").asText();

                    // path returns a missing node instead of null when feed_items is absent, so
                    // that shop adds nothing.
                    JsonNode productNode = jsonStore.path("feed_items");

                    Iterator<JsonNode> ite = productNode.elements();

                    while (ite.hasNext()) {
                        JsonNode jsonProduct = ite.next();
                        id = jsonProduct.findValue("id").asText();
                        title = jsonProduct.findValue("title").asText();
                        cost = jsonProduct.findValue("price").asText();

                        // The product image is read from the key "image", not "default_image".
                        default_image = jsonProduct.findValue("image").asText();
                        rootCategoryId = jsonProduct.findValue("root_category_id").asInt();
                        product = new Product(id, shopId, categoryId, title, cost, default_image, distance, shopTitle, rootCategoryId);

                        allProducts.add(product);
                    }
                }
                // Example: built with section "5" the list goes to setProducts, otherwise to
                // setAllProducts.
                if (sectionId == null) {
                    ApiHelper.session.setAllProducts(allProducts);
                } else {
                    ApiHelper.session.setProducts(allProducts);
                }

            }
            ApiHelper.session.setStatusCode(statusCode);
            // Outside the status check, so the page count is stored even when no product list was
            // built.
            ApiHelper.session.setPages(pageCount);
            return null;
        }
    }
}
