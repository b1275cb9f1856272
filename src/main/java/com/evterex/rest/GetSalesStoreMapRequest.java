/*
 * Runs a title search limited to one shop and publishes the matching campaigns as Sale objects on
 * the static ApiHelper.session. The response handler stores the status code and the
 * X-Pagination-Page-Count header in instance fields. It then hands the body to the inner
 * SearchSalesMapParser, which reads both fields while replacing the session with a new one.
 * Holding the ApiHelper.class lock from parse through the return ties the delivered Session to
 * this reply.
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

/**
 * Searches one shop's campaigns, with textSearch sent as the title parameter. The page count is
 * kept.
 */
public class GetSalesStoreMapRequest extends BaseRequest<Session> {
    /**
     * Copied from the reply before parsing; the inner parser branches on it.
     */
    private int statusCode;
    /**
     * Raw page-count header, or null if the reply lacks it.
     */
    private String pageCount;

    public GetSalesStoreMapRequest(String accessToken, String textSearch, String shopId, Map<String, String> mapParams, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        // The token, title and shop id are concatenated into the query as given, with no encoding
        // applied here.
        super(Method.GET,   "https://shop.example/api/web/v1/marketing-campaigns/search?access-token=" + accessToken +
                "&title=" +  textSearch + "&shop_id=" + shopId, mapParams, listener, errorListener);
        // Volley stores no cached reply, so every search reaches the network.
        setShouldCache(false);
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);
        // Logs the whole header map, not only the page count.
        Logs.debug("response allPage " + response.headers);
        // Must precede parse, because parseSession copies this value into the session.
        pageCount = response.headers.get("X-Pagination-Page-Count");

        statusCode = response.statusCode;
        // The other requests here take the same lock when they replace ApiHelper.session, so that
        // change cannot fall between parse and return.
        synchronized (ApiHelper.class) {
            new SearchSalesMapParser().parse(response.data);
            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Uses the inherited params map as the request headers, like the other requests here.
        return this.params;
    }

    class SearchSalesMapParser extends Parser {

        @Override
        protected Object parseNode(JsonNode rootNode) {
            return parseSession(rootNode);
        }

        protected Session parseSession(JsonNode jsonNode) {
            // Each request of this kind overwrites the one shared ApiHelper.session. Code reading
            // that field later sees the most recently parsed reply.
            ApiHelper.session = new Session();
            // Statuses other than 200 leave sales unset, but the status code and page count are
            // still recorded.
            if (statusCode == 200) {
                ArrayList<Sale> saleArray = new ArrayList<>();
                // Iterates the root's elements in order, so the sale list keeps the server's
                // ordering.
                Iterator<JsonNode> ite = jsonNode.elements();
                while (ite.hasNext()) {
                    JsonNode jsonStore = ite.next();

                    // findValue scans fields in order and descends into nested objects. The first
                    // matching key at any depth is returned.
                    String id      = jsonStore.findValue("id").asText();
                    String userId  = jsonStore.findValue("user_id").asText();
                    String shopId  = jsonStore.findValue("shop_id").asText();
                    String title   = jsonStore.findValue("title").asText();
                    String description   = jsonStore.findValue("description").asText();
                    String dateFrom   = jsonStore.findValue("date_from").asText();
                    String dateTo   = jsonStore.findValue("date_to").asText();
                    String status   = jsonStore.findValue("status").asText();
                    String viewsCount   = jsonStore.findValue("views_count").asText();
                    String reviewsCount   = jsonStore.findValue("reviews_count").asText();
                    String avgRating   = jsonStore.findValue("avg_rating").asText();
                    String avatar = jsonStore.findValue("avatar").asText();
                    String filename   = jsonStore.findValue("filename").asText();
                    String price    = jsonStore.findValue("price").asText();
                    String imageUrl = jsonStore.findValue("image_url").asText();
                    String address  = jsonStore.findValue("address").asText();
                    String shopTitle = jsonStore.findValue("shop_title").asText();
                    String distance  = jsonStore.findValue("distance").asText();
                    String lat  = jsonStore.findValue("lat").asText();
                    String lng  = jsonStore.findValue("lng").asText();
                    String myRating  = jsonStore.findValue("my_rating").asText();
                    String isNew  = jsonStore.findValue("is_new").asText();
                    String myReview  = jsonStore.findValue("my_review").asText();
                    // For example, "" becomes "0", while "4.2" is kept as is.
                    if (avgRating.equals("")) avgRating = "0";

                    // Called with 23 strings in a fixed order. Adding a field means changing both
                    // the lookups above and this call.
                    Sale sale = new Sale (id, userId, shopId, title, description, dateFrom, dateTo, status, viewsCount,
                            reviewsCount, avgRating, avatar, filename, price, imageUrl, address,
                            shopTitle, distance,lat, lng, myRating, isNew, myReview);
                    saleArray.add(sale);
                }
                // Only reached on a 200; an empty reply array yields an empty list here.
                ApiHelper.session.setSales (saleArray);
            }

            ApiHelper.session.setStatusCode(statusCode);
            // Stored on every path, including non-200 replies, where it may be null.
            ApiHelper.session.setPages(pageCount);

            // The session, not this value, carries the result back to parseNetworkResponse.
            return null;
        }
    }

}
