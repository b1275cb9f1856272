/*
 * Fetches one page of marketing campaigns for a shop and stores them as a list of Sale objects on
 * a fresh ApiHelper.session. parseNetworkResponse records the status code first, then the inner
 * parser iterates the reply's elements, reading the same fields as the single-sale request for
 * each one. The parse and the return of ApiHelper.session run under a lock on ApiHelper.class, so
 * the listener gets the session this parse created. The pagination header is not read, so setPages
 * is never called on this session.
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class GetSaleInStorePageCountRequest extends BaseRequest<Session> {

    /**
     * Captured from the response before parsing; the parser only builds sales when it is 200.
     */
    private int statusCode;

    public GetSaleInStorePageCountRequest(String accessToken, String shopId, Map<String, String> params, String page, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        // e.g. token "abc", shop "7" and page "2" give
        // .../marketing-campaigns/search?access-token=abc&shop_id=7&page=2.
        super(Method.GET, "https://api.example/api/web/v1/marketing-campaigns/search?access-token=" + accessToken + "&shop_id=" + shopId + "&page=" + page, params, listener, errorListener);
        // Campaign lists are always requested fresh rather than from the cache.
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The inherited params map is sent as the HTTP headers of the request.
        return params;
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);
        statusCode = response.statusCode;

        synchronized (ApiHelper.class) {
            // Parsing replaces ApiHelper.session, so it must stay inside the lock together with
            // the read on the next line.
            new SalesInStoreParser().parse(response.data);
            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }

    }

    class SalesInStoreParser extends Parser {

        @Override
        protected Object parseNode(JsonNode node) {
            return parseSales(node);
        }

        // Results are stored in ApiHelper.session; the return value is unused.
        protected Session parseSales(JsonNode jsonNode) {
            // New session per response, so sales from another shop or page are not kept.
            ApiHelper.session = new Session();

            if (statusCode == 200) {

                ArrayList<Sale> allSales = new ArrayList<>();

                // Visits each element of the reply in array order; an empty array yields an empty
                // list that is still stored.
                Iterator<JsonNode> ite = jsonNode.elements();
                while (ite.hasNext()) {
                    JsonNode jsonStore = ite.next();

                    // findValue returns the first field of that name, this node's own fields
                    // first; a missing key gives null, and asText then throws
                    // NullPointerException.
                    String id = jsonStore.findValue("id").asText();
                    String userId = jsonStore.findValue("user_id").asText();
                    String shopId = jsonStore.findValue("shop_id").asText();
                    String title = jsonStore.findValue("title").asText();
                    String description = jsonStore.findValue("description").asText();
                    String dateFrom = jsonStore.findValue("date_from").asText();
                    String dateTo = jsonStore.findValue("date_to").asText();
                    String status = jsonStore.findValue("status").asText();
                    String viewsCount = jsonStore.findValue("views_count").asText();
                    String reviewsCount = jsonStore.findValue("reviews_count").asText();
                    String avgRating = jsonStore.findValue("avg_rating").asText();
                    String avatar = jsonStore.findValue("avatar").asText();
                    String filename = jsonStore.findValue("filename").asText();
                    String price = jsonStore.findValue("price").asText();
                    String imageUrl = jsonStore.findValue("image_url").asText();
                    String address = jsonStore.findValue("address").asText();
                    String shopTitle = jsonStore.findValue("shop_title").asText();
                    String distance = jsonStore.findValue("distance").asText();
                    String lat = jsonStore.findValue("lat").asText();
                    String lng = jsonStore.findValue("lng").asText();
                    String myRating = jsonStore.findValue("my_rating").asText();
                    String isNew = jsonStore.findValue("is_new").asText();
                    String myReview = jsonStore.findValue("my_review").asText();

                    // Applied to each element on its own, e.g. an empty rating becomes "0"; a JSON
                    // null reaches the Sale as "null".
                    if (avgRating.equals("")) {
                        avgRating = "0";
                    }

                    // The argument order matches the single-sale request, so both must change
                    // together if Sale's constructor changes.
                    Sale sale = new Sale(id, userId, shopId, title, description, dateFrom, dateTo, status, viewsCount, reviewsCount,
                            avgRating, avatar, filename, price, imageUrl, address, shopTitle, distance, lat, lng, myRating, isNew, myReview);

                    allSales.add(sale);
                }

                ApiHelper.session.setSales(allSales);
            }

            // Set regardless of status; on a non-200 reply no sale list is set and only this code
            // is available.
            ApiHelper.session.setStatusCode(statusCode);
            return null;
        }
    }

}
