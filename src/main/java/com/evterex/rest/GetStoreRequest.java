/*
 * Fetches a single shop by id and maps its JSON object onto one Store placed in the shared
 * ApiHelper.session. The caller decides whether Volley may cache the response, and the params map
 * doubles as the request headers. parseNetworkResponse stores the status code and then, under a
 * lock on ApiHelper.class, runs the inner parser. That parser replaces the session, adds the Store
 * only for status 200, and always adds the status code. The same session object is returned to the
 * listener.
 */
package com.evterex.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.evterex.object.Store;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;
import com.evterex.utils.Parser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class GetStoreRequest extends BaseRequest<Session> {

    private int statusCode;

    /**
     * cache is passed to setShouldCache, letting the caller allow Volley to reuse a stored
     * response. The other requests in this package pass false.
     */
    public GetStoreRequest(String accessToken, String shopsId, Map<String, String> params, boolean cache,
                           Response.Listener<Session> listener, Response.ErrorListener errorListener)
    {
        // Example: shopsId "12" and token "abc" give .../shops/12?access-token=abc; the id goes in
        // the path, not the query.
        super(
                Request.Method.GET,
                "https://shop-api.example/api/web/v1/shops/" + shopsId + "?access-token=" + accessToken,
                params,
                listener,
                errorListener);
        setShouldCache(cache);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The params map supplied at construction is sent as the request headers.
        return params;
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {

        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);

        // Must be assigned before StoreParser runs, because the parser reads it through the
        // enclosing request instance.
        statusCode = response.statusCode;

        StoreParser parser = new StoreParser();
        // The lock spans parsing, which swaps ApiHelper.session, and reading the session back, so
        // concurrent requests locking the same class cannot mix results.
        synchronized (ApiHelper.class) {
            parser.parse(response.data);

            // the parser stores its result in the shared session
            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    /**
     * Non-static inner class, so it can read this request's statusCode.
     */
    class StoreParser extends Parser {

        @Override
        protected Object parseNode(JsonNode jsonNode) {
            return parseStore(jsonNode);
        }

        protected Session parseStore(JsonNode jsonNode) {

            // A fresh Session replaces the shared one on every parse, whatever the status code.
            ApiHelper.session = new Session();

            // On any other code that reaches here, the session holds only the status code and no
            // Store.
            if (statusCode == 200) {

                // findValue searches this object and its descendants and returns the first match.
                // Every name listed must occur somewhere in the response, or the null result makes
                // asText throw.
                String id = jsonNode.findValue("id").asText();
                String userId = jsonNode.findValue("user_id").asText();
                String title = jsonNode.findValue("title").asText();
                String address = jsonNode.findValue("address").asText();
                String categoryId = jsonNode.findValue("category_id").asText();
                String photo = jsonNode.findValue("photo").asText();
                String longitude = jsonNode.findValue("lng").asText();
                String latitude = jsonNode.findValue("lat").asText();
                String status = jsonNode.findValue("status").asText();
                String integrated1C = jsonNode.findValue("integrated_1c").asText();
                String views = jsonNode.findValue("views_count").asText();
                String reviews = jsonNode.findValue("reviews_count").asText();
                String rating = jsonNode.findValue("avg_rating").asText();
                String workTimeMon = jsonNode.findValue("work_time_mon").asText();
                String workTimeTue = jsonNode.findValue("work_time_tue").asText();
                String workTimeWed = jsonNode.findValue("work_time_wed").asText();
                String workTimeThu = jsonNode.findValue("work_time_thu").asText();
                String workTimeFri = jsonNode.findValue("work_time_fri").asText();
                String workTimeSat = jsonNode.findValue("work_time_sat").asText();
                String workTimeSun = jsonNode.findValue("work_time_sun").asText();
                String breakMon = jsonNode.findValue("break_mon").asText();
                String breakTue = jsonNode.findValue("break_tue").asText();
                String breakWed = jsonNode.findValue("break_wed").asText();
                String breakThu = jsonNode.findValue("break_thu").asText();
                String breakFri = jsonNode.findValue("break_fri").asText();
                String breakSat = jsonNode.findValue("break_sat").asText();
                String breakSun = jsonNode.findValue("break_sun").asText();
                String itemsCount = jsonNode.findValue("items_count").asText();
                String distance = jsonNode.findValue("distance").asText();
                String isSaved = jsonNode.findValue("is_saved").asText();
                String myRating = jsonNode.findValue("my_rating").asText();
                String myReview = jsonNode.findValue("my_review").asText();
                String description = jsonNode.findValue("description").asText();
                String section_id = jsonNode.findValue("section_id").asText();
                String website = jsonNode.findValue("website").asText();
                // The category_title value fills the Store argument named tagline here.
                String tagline = jsonNode.findValue("category_title").asText();
                String isOpen = jsonNode.findValue("is_open").asText();

                // asText yields "" for an empty string and for object or array nodes. Such a
                // rating is replaced with "0", so the Store never gets an empty rating.
                if(rating.equals("")) {
                    rating = "0";
                }

                // Arguments must match the Store constructor's order, and all are strings. A swap,
                // such as longitude and latitude, would still compile but store values in the
                // wrong fields.
                Store store = new Store(id, userId, title, address, categoryId, photo, longitude, latitude,
                        status, integrated1C, views, reviews, rating, workTimeMon, workTimeTue,
                        workTimeWed, workTimeThu, workTimeFri, workTimeSat, workTimeSun, breakMon,
                        breakTue, breakWed, breakThu, breakFri, breakSat, breakSun, itemsCount,
                        distance, isSaved, myRating, myReview, description, section_id, website, tagline, isOpen);

                ApiHelper.session.setStore(store);
            }

            // Recorded for every response so the listener can tell whether the Store was filled.
            ApiHelper.session.setStatusCode(statusCode);

            // The parsed data is reached through ApiHelper.session; this return value is null.
            return null;
        }
    }
}
