/*
 * Searches shops by title for one results page and turns each element of the JSON response into a
 * Store held in the shared ApiHelper.session. The constructor places the search text and page
 * straight into the query string and turns caching off. The params map is sent as the headers.
 * parseNetworkResponse records the status code, then under a lock on ApiHelper.class runs the
 * inner parser, which builds a new session and fills the list only on status 200. It reads no
 * page-count header, so this request never sets the session's page count.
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class GetStoresSearchPageCountRequest extends BaseRequest<Session> {

    /**
     * Assigned in parseNetworkResponse and read by SearchStoresParser through the enclosing
     * instance.
     */
    private int statusCode;

    public GetStoresSearchPageCountRequest(String accessToken, String text, Map<String, String> params, String page,
                                           Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        // Example: token "abc", text "cafe", page "3" give
        // .../shops/search?access-token=abc&title=cafe&page=3. text is concatenated as given, so
        // any URL encoding of spaces or "&" is the caller's job.
        super(
                Request.Method.GET,
                "https://shop-api.example/api/web/v1/shops/search?access-token=" + accessToken + "&title=" + text + "&page=" + page,

                params,
                listener,
                errorListener);
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Returns the constructor's params map as the request headers.
        return params;
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {

        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);

        // Needs to be set before the parser is built, since the parser decides from it whether to
        // read stores.
        statusCode = response.statusCode;

        SearchStoresParser parser = new SearchStoresParser();
        // Both the session swap inside the parser and the read below sit in one lock on
        // ApiHelper.class, so other requests that lock the same class cannot replace the session
        // in between.
        synchronized (ApiHelper.class) {
            parser.parse(response.data);

            // the parser stores its result in the shared session
            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    /**
     * Non-static inner class, which gives it access to this request's statusCode.
     */
    class SearchStoresParser extends Parser {

        @Override
        protected Object parseNode(JsonNode jsonNode) {
            return parseSearchStores(jsonNode);
        }

        protected Session parseSearchStores(JsonNode jsonNode) {

            // A new Session replaces the shared one on every parse, including responses other than
            // 200.
            ApiHelper.session = new Session();

            // Any other code that reaches here leaves the session with only its status code set.
            if (statusCode == 200) {

                ArrayList<Store> allStore = new ArrayList<Store>();

                // One Store per element of the root, in response order. An empty result array
                // produces an empty list.
                for (Iterator<JsonNode> ite = jsonNode.elements(); ite.hasNext(); ) {

                    JsonNode jsonStore =  ite.next();

                    // findValue searches the element and its descendants and returns the first
                    // match. Any name it cannot find gives null, and asText would then throw, so
                    // each listed field must appear in every element.
                    String id = jsonStore.findValue("id").asText();
                    String userId = jsonStore.findValue("user_id").asText();
                    String title = jsonStore.findValue("title").asText();
                    String address = jsonStore.findValue("address").asText();
                    String categoryId = jsonStore.findValue("category_id").asText();
                    String photo = jsonStore.findValue("photo").asText();
                    String longitude = jsonStore.findValue("lng").asText();
                    String latitude = jsonStore.findValue("lat").asText();
                    String status = jsonStore.findValue("status").asText();
                    String integrated1C = jsonStore.findValue("integrated_1c").asText();
                    String views = jsonStore.findValue("views_count").asText();
                    String reviews = jsonStore.findValue("reviews_count").asText();
                    String rating = jsonStore.findValue("avg_rating").asText();
                    String workTimeMon = jsonStore.findValue("work_time_mon").asText();
                    String workTimeTue = jsonStore.findValue("work_time_tue").asText();
                    String workTimeWed = jsonStore.findValue("work_time_wed").asText();
                    String workTimeThu = jsonStore.findValue("work_time_thu").asText();
                    String workTimeFri = jsonStore.findValue("work_time_fri").asText();
                    String workTimeSat = jsonStore.findValue("work_time_sat").asText();
                    String workTimeSun = jsonStore.findValue("work_time_sun").asText();
                    String breakMon = jsonStore.findValue("break_mon").asText();
                    String breakTue = jsonStore.findValue("break_tue").asText();
                    String breakWed = jsonStore.findValue("break_wed").asText();
                    String breakThu = jsonStore.findValue("break_thu").asText();
                    String breakFri = jsonStore.findValue("break_fri").asText();
                    String breakSat = jsonStore.findValue("break_sat").asText();
                    String breakSun = jsonStore.findValue("break_sun").asText();
                    String itemsCount = jsonStore.findValue("items_count").asText();
                    String distance = jsonStore.findValue("distance").asText();
                    String isSaved = jsonStore.findValue("is_saved").asText();
                    String myRating = jsonStore.findValue("my_rating").asText();
                    String myReview = jsonStore.findValue("my_review").asText();
                    String description = jsonStore.findValue("description").asText();
                    String section_id = jsonStore.findValue("section_id").asText();
                    String website = jsonStore.findValue("website").asText();
                    // The category_title value fills the Store argument named tagline.
                    String tagline = jsonStore.findValue("category_title").asText();
                    String isOpen = jsonStore.findValue("is_open").asText();

                    // Text that is empty, as asText gives for an empty string or an object or
                    // array value, is replaced with "0", so no Store gets an empty rating.
                    if(rating.equals("")) {
                        rating = "0";
                    }

                    // Arguments are all strings in the Store constructor's order. A swap such as
                    // longitude and latitude would compile but store the values in the wrong
                    // fields.
                    Store store = new Store(id, userId, title, address, categoryId, photo, longitude, latitude,
                            status, integrated1C, views, reviews, rating, workTimeMon, workTimeTue,
                            workTimeWed, workTimeThu, workTimeFri, workTimeSat, workTimeSun, breakMon,
                            breakTue, breakWed, breakThu, breakFri, breakSat, breakSun, itemsCount,
                            distance, isSaved, myRating, myReview, description, section_id, website, tagline, isOpen);
                    allStore.add(store);
                }

                // Only reached on status 200, after every element has been converted.
                ApiHelper.session.setStores(allStore);
            }

            // Set for every response so the listener can check whether the store list was filled.
            ApiHelper.session.setStatusCode(statusCode);

            // The result is read from ApiHelper.session; this return value is null.
            return null;
        }
    }
}
