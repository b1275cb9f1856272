/*
 * Fetches one page of the product feed, either for all sections or for one section, and flattens
 * the reply, an array of shops each holding a feed_items array, into one list of Product objects.
 * Each product copies its shop's id, title, distance and category id. parseNetworkResponse saves
 * the status code, then the inner parser builds the list on a new ApiHelper.session under a lock
 * on ApiHelper.class. Whether the constructor received a section id decides which session setter
 * gets the list.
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

public class GetListProductPageCountRequest extends BaseRequest<Session> {
    /**
     * Status of the reply; set before parsing and read by the parser.
     */
    private int statusCode;
    /**
     * Stays null when the constructor without a section is used; parseSession uses this to choose
     * between setAllProducts and setProducts.
     */
    private String sectionId;

    public GetListProductPageCountRequest(String accessToken, Map<String, String> params, String currentPage,
                                          Response.Listener<Session> responseListener, Response.ErrorListener errorListener) {
        // With token "abc" and page "2" the URL ends in feed?access-token=abc&page=2, with no
        // section filter.
        super(Method.GET, "https://shop-service.example/api/web/v1/shops/feed?access-token=" + accessToken + "&page=" + currentPage, params, responseListener, errorListener);
        setShouldCache(false);
    }

    /**
     * @param sectionsId       id секции
     */
    public GetListProductPageCountRequest(String accessToken, String sectionsId, Map<String, String> params, String currentPage,
                                          Response.Listener<Session> responseListener, Response.ErrorListener errorListener) {
        // With section "5", token "abc" and page "2" the URL ends in
        // feed?sections[]=5&access-token=abc&page=2; values are joined without encoding.
        super(Method.GET, "https://shop-service.example/api/web/v1/shops/feed?sections[]=" + sectionsId + "&access-token=" + accessToken + "&page=" + currentPage, params, responseListener, errorListener);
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
        // Stored before parsing because parseSession only builds products when this is 200.
        statusCode = response.statusCode;
        // Replacing ApiHelper.session and returning it share the ApiHelper.class lock with the
        // other requests here, so a parallel reply cannot replace it in between.
        synchronized (ApiHelper.class) {
            new ListProductParser().parse(response.data);
            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    /**
     * Non-static so it can read statusCode and sectionId of the enclosing request.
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
            // A new Session per reply, so lists from earlier requests are gone; a non-200 reply
            // leaves only the status code.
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
                // Only products carry a root category id; asInt gives 0 when the value is not
                // numeric.
                int rootCategoryId = 0;

                Iterator<JsonNode> iterator = jsonNode.elements();
                while (iterator.hasNext()) {
                    JsonNode jsonStore = iterator.next();
                    // Shop fields are read once per shop and reused for every product in its
                    // feed_items.
                    shopId = jsonStore.findValue("id").asText();
                    shopTitle = jsonStore.findValue("title").asText();
                    distance = jsonStore.findValue("distance").asText();
                    categoryId = jsonStore.findValue("category_id").asText();

                    // path gives a missing node rather than null when feed_items is absent, so
                    // such a shop adds no products.
                    JsonNode productNode = jsonStore.path("feed_items");

                    Iterator<JsonNode> ite = productNode.elements();
                    while (ite.hasNext()) {
                        JsonNode jsonProduct = ite.next();
                        id = jsonProduct.findValue("id").asText();
                        title = jsonProduct.findValue("title").asText();
                        cost = jsonProduct.findValue("price").asText();
                        // The product image comes from the key "image" here, not "default_image".
                        default_image = jsonProduct.findValue("image").asText();
                        rootCategoryId = jsonProduct.findValue("root_category_id").asInt();
                        product = new Product(id, shopId, categoryId, title, cost, default_image, distance, shopTitle, rootCategoryId);

                        allProducts.add(product);
                    }
                }
                // Example: built with section "5" the list goes to setProducts; built without a
                // section it goes to setAllProducts, so the two feeds fill separate session lists.
                if (sectionId == null) {
                    ApiHelper.session.setAllProducts(allProducts);
                } else {
                    ApiHelper.session.setProducts(allProducts);
                }

            }
            ApiHelper.session.setStatusCode(statusCode);

            return null;
        }
    }
}
