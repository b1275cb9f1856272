/*
 * Fetches one marketing campaign by id and turns the JSON reply into a Sale stored on a fresh
 * ApiHelper.session. The constructor builds the URL, and parseNetworkResponse records the status
 * code before running the inner parser, which reads that code. Parsing and returning
 * ApiHelper.session happen under the ApiHelper.class lock, the same monitor the other requests
 * here use, so the listener gets the session this parse created.
 */
package com.evterex.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.object.Sale;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;
import com.evterex.utils.Parser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class GetSaleDetailRequest extends BaseRequest<Session> {

    /**
     * Taken from the response before parsing; decides whether a Sale is built and is stored on the
     * session either way.
     */
    private int statusCode;

    public GetSaleDetailRequest(String accessToken, String idSale, Map<String, String> params, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        // The id is a path segment, e.g. id "15" and token "abc" give
        // .../marketing-campaigns/15?access-token=abc.
        super(Method.GET, "https://api.example/api/web/v1/marketing-campaigns/" + idSale + "?access-token=" + accessToken, params, listener, errorListener);
        // Passes the inherited shouldCache flag, unlike the search requests, which disable
        // caching.
        setShouldCache(shouldCache);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Volley sends the returned inherited params map as HTTP headers.
        return params;
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);
        statusCode = response.statusCode;

        synchronized (ApiHelper.class) {
            // The parser replaces ApiHelper.session, and the next line returns it; both run under
            // the lock so another parse cannot interleave.
            new SaleParser().parse(response.data);
            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }

    }

    class SaleParser extends Parser {

        @Override
        protected Object parseNode(JsonNode node) {
            return parseSale(node);
        }

        // Results are stored in ApiHelper.session; the return value is unused.
        protected Session parseSale(JsonNode jsonNode) {
            // A new session per response, so no earlier sale or product data stays on it.
            ApiHelper.session = new Session();

            if (statusCode == 200) {

                // findValue returns the first field with this name, checking this node's own
                // fields before nested ones. A missing key gives null, and asText then throws
                // NullPointerException.
                String id = jsonNode.findValue("id").asText();
                String userId = jsonNode.findValue("user_id").asText();
                String shopId = jsonNode.findValue("shop_id").asText();
                String title = jsonNode.findValue("title").asText();
                String description = jsonNode.findValue("description").asText();
                String dateFrom = jsonNode.findValue("date_from").asText();
                String dateTo = jsonNode.findValue("date_to").asText();
                String status = jsonNode.findValue("status").asText();
                String viewsCount = jsonNode.findValue("views_count").asText();
                String reviewsCount = jsonNode.findValue("reviews_count").asText();
                String avgRating = jsonNode.findValue("avg_rating").asText();
                String avatar = jsonNode.findValue("avatar").asText();
                String filename = jsonNode.findValue("filename").asText();
                String price = jsonNode.findValue("price").asText();
                String imageUrl = jsonNode.findValue("image_url").asText();
                String address = jsonNode.findValue("address").asText();
                String shopTitle = jsonNode.findValue("shop_title").asText();
                String distance = jsonNode.findValue("distance").asText();
                // Coordinates are kept as text exactly as asText renders them; nothing here
                // converts them to numbers.
                String lat = jsonNode.findValue("lat").asText();
                String lng = jsonNode.findValue("lng").asText();
                String myRating = jsonNode.findValue("my_rating").asText();
                String isNew = jsonNode.findValue("is_new").asText();
                String myReview = jsonNode.findValue("my_review").asText();

                // Only an empty string is defaulted, e.g. "" becomes "0"; a JSON null is rendered
                // as "null" and is kept.
                if (avgRating.equals("")) {
                    avgRating = "0";
                }

                // The arguments follow the read order above, so adding a field means changing both
                // this call and the reads.
                Sale sale = new Sale(id, userId, shopId, title, description, dateFrom, dateTo, status, viewsCount, reviewsCount,
                        avgRating, avatar, filename, price, imageUrl, address, shopTitle, distance, lat, lng, myRating, isNew, myReview);

                ApiHelper.session.setSale(sale);
            }

            // Recorded for every status; on a non-200 reply the session has no Sale set.
            ApiHelper.session.setStatusCode(statusCode);
            return null;
        }
    }
}
