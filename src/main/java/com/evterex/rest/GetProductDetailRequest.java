/*
 * Fetches one shop item by id and turns the JSON reply into a ProductDetail stored on a fresh
 * ApiHelper.session. The constructor builds the GET URL, and Volley then hands the reply to
 * parseNetworkResponse. That method records the status code first, because the inner parser reads
 * it, and then runs the parser. Parsing and the return of ApiHelper.session both happen under a
 * lock on ApiHelper.class, the same lock every request in this package shown here takes.
 */
package com.evterex.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.object.ProductDetail;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;
import com.evterex.utils.Parser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class GetProductDetailRequest extends BaseRequest<Session> {

    /**
     * Copied from the response before parsing; the inner parser reads it to decide whether to
     * build a ProductDetail and also stores it on the session.
     */
    private int statusCode;

    public GetProductDetailRequest(String accessToken, String productId, Map<String, String> params, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        // The id goes in the path and the token in the query, e.g. id "42" and token "abc" give
        // .../shop-items/42?access-token=abc.
        super(Method.GET, "https://api.example/api/web/v1/shop-items/" + productId + "?access-token=" + accessToken, params, listener, errorListener);
        // Uses the inherited shouldCache flag, whereas the search requests here turn caching off.
        setShouldCache(shouldCache);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Volley sends whatever this returns as HTTP headers, so the inherited params map serves
        // as the header set, not as query parameters.
        return params;
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);
        statusCode = response.statusCode;

        // The parser replaces the static ApiHelper.session. Holding the class lock across both
        // parse and return keeps another request from swapping in its own session between them.
        synchronized (ApiHelper.class) {
            new ProductDetailParser().parse(response.data);
            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }

    }

    class ProductDetailParser extends Parser {

        @Override
        protected Object parseNode(JsonNode node) {
            return parseProductDetail(node);
        }

        // Results are stored in ApiHelper.session; the return value is unused.
        protected Session parseProductDetail(JsonNode jsonNode) {
            // A new Session for every response, so values from an earlier request are not carried
            // into this one.
            ApiHelper.session = new Session();

            if (statusCode == 200) {

                ArrayList<String> urlImages = new ArrayList<>();

                // findValue returns the first field with that name, checking this node's own
                // fields before nested ones. A missing key gives null, and asText then throws
                // NullPointerException.
                String id = jsonNode.findValue("id").asText();
                String shopId = jsonNode.findValue("shop_id").asText();
                String categoryId = jsonNode.findValue("category_id").asText();
                String title = jsonNode.findValue("title").asText();
                String stockAvailability = jsonNode.findValue("stock_availability").asText();
                String price = jsonNode.findValue("price").asText();
                String unit = jsonNode.findValue("uom").asText();
                String barcode = jsonNode.findValue("barcode").asText();
                String description = jsonNode.findValue("description").asText();
                String viewsCount = jsonNode.findValue("views_count").asText();
                String ucatPresent = jsonNode.findValue("ucat_present").asText();
                String shopTitle = jsonNode.findValue("shop_title").asText();
                String distance = jsonNode.findValue("distance").asText();
                String myRating = jsonNode.findValue("my_rating").asText();
                String myReview = jsonNode.findValue("my_review").asText();
                String manufacturerTitle = jsonNode.findValue("manufacturer_title").asText();
                String manufacturerLogo = jsonNode.findValue("manufacturer_logo").asText();
                String reviewsCount = jsonNode.findValue("reviews_count").asText();
                String avgRating = jsonNode.findValue("avg_rating").asText();
                String shopAddress = jsonNode.findValue("shop_address").asText();

                // path yields a missing node rather than null when there is no images field; its
                // elements iterator is empty, so urlImages stays empty.
                JsonNode imagesNode = jsonNode.path("images");
                Iterator<JsonNode> ite = imagesNode.elements();
                while (ite.hasNext()) {
                    JsonNode imageNode = ite.next();
                    // Each image entry contributes its link text, kept in array order.
                    String image = imageNode.findValue("link").asText();
                    urlImages.add(image);
                }

                // Only an empty string is replaced, e.g. "avg_rating": "" becomes "0"; a JSON null
                // makes asText return "null", which passes through unchanged.
                if (avgRating.equals("")) {
                    avgRating = "0";
                }

                ProductDetail productDetail = new ProductDetail(id, shopId, categoryId, title, stockAvailability, price, unit, barcode,
                        description, viewsCount, ucatPresent, shopTitle, distance, myRating, myReview, manufacturerTitle, manufacturerLogo,
                        reviewsCount, avgRating, shopAddress, urlImages);

                ApiHelper.session.setProductDetail(productDetail);
            }

            // Set on every path, so a non-200 response still yields a session that carries only
            // the status code.
            ApiHelper.session.setStatusCode(statusCode);
            return null;
        }
    }
}
