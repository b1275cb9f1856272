/*
 * Loads the saved shops for the token's account and turns each element of the JSON response into a
 * Store collected in the shared ApiHelper.session. Unlike the other requests here, it passes no
 * params map and does not override getHeaders, so this class adds no headers of its own.
 * parseNetworkResponse records the status code and then, under a lock on ApiHelper.class, lets the
 * inner parser build a new session. It returns that session to the listener.
 */
package com.evterex.rest;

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

public class GetStoresFavoritesRequest extends BaseRequest<Session> {

    /**
     * Written by parseNetworkResponse and read by the inner parser. It holds the code of the
     * latest response this instance parsed.
     */
    private int statusCode;

    /**
     * Uses the base constructor without a params map. The URL carries only the access token, e.g.
     * token "abc" gives .../profile/saved-shops?access-token=abc.
     */
    public GetStoresFavoritesRequest(String accessToken, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        super(
                Request.Method.GET,
                "https://shop-api.example/api/web/v1/profile/saved-shops?access-token=" + accessToken,
                listener,
                errorListener);
        // Caching is off, so each call asks the server again.
        setShouldCache(false);
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {

        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);

        // Must precede parser creation, since StoresFavoritesParser reads it to choose whether to
        // build the list.
        statusCode = response.statusCode;

        StoresFavoritesParser parser = new StoresFavoritesParser();
        // Swapping and reading ApiHelper.session happen inside one lock on ApiHelper.class, so
        // another request taking the same lock cannot replace the session in between.
        synchronized (ApiHelper.class) {
            parser.parse(response.data);

            // the parser stores its result in the shared session
            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    /**
     * Inner, non-static class, so it reads the enclosing request's statusCode.
     */
    class StoresFavoritesParser extends Parser {

        @Override
        protected Object parseNode(JsonNode jsonNode) {
            return parseStoresFavorites(jsonNode);
        }

        protected Session parseStoresFavorites(JsonNode jsonNode) {

            // Replaced on every parse, so the listener gets a session built from this response
            // alone.
            ApiHelper.session = new Session();

            // For any code other than 200, the session gets only the status code and no store
            // list.
            if (statusCode == 200) {

                ArrayList<Store> allStore = new ArrayList<Store>();

                // Each element of the root yields one Store, in response order. An empty array
                // still sets an empty list for a 200 response.
                for (Iterator<JsonNode> ite = jsonNode.elements(); ite.hasNext(); ) {

                    JsonNode jsonStore =  ite.next();

                    // findValue looks in the element and its nested values and returns the first
                    // match. A name found nowhere returns null, and asText would then throw, so
                    // every listed field must be present in each element.
                    String id = jsonStore.findValue("id").asText();
                    String user_id = jsonStore.findValue("user_id").asText();
                    String title = jsonStore.findValue("title").asText();
                    String address = jsonStore.findValue("address").asText();
                    String category_id = jsonStore.findValue("category_id").asText();
                    String photo = jsonStore.findValue("photo").asText();
                    String lng = jsonStore.findValue("lng").asText();
                    String lat = jsonStore.findValue("lat").asText();
                    String status = jsonStore.findValue("status").asText();
                    String integrated_1c = jsonStore.findValue("integrated_1c").asText();
                    String views_count = jsonStore.findValue("views_count").asText();
                    String reviews_count = jsonStore.findValue("reviews_count").asText();
                    String avg_rating = jsonStore.findValue("avg_rating").asText();
                    String work_time_mon = jsonStore.findValue("work_time_mon").asText();
                    String work_time_tue = jsonStore.findValue("work_time_tue").asText();
                    String work_time_wed = jsonStore.findValue("work_time_wed").asText();
                    String work_time_thu = jsonStore.findValue("work_time_thu").asText();
                    String work_time_fri = jsonStore.findValue("work_time_fri").asText();
                    String work_time_sat = jsonStore.findValue("work_time_sat").asText();
                    String work_time_sun = jsonStore.findValue("work_time_sun").asText();
                    String break_mon = jsonStore.findValue("break_mon").asText();
                    String break_tue = jsonStore.findValue("break_tue").asText();
                    String break_wed = jsonStore.findValue("break_wed").asText();
                    String break_thu = jsonStore.findValue("break_thu").asText();
                    String break_fri = jsonStore.findValue("break_fri").asText();
                    String break_sat = jsonStore.findValue("break_sat").asText();
                    String break_sun = jsonStore.findValue("break_sun").asText();
                    String items_count = jsonStore.findValue("items_count").asText();
                    String distance = jsonStore.findValue("distance").asText();
                    String is_saved = jsonStore.findValue("is_saved").asText();
                    String my_rating = jsonStore.findValue("my_rating").asText();
                    String my_review = jsonStore.findValue("my_review").asText();
                    String description = jsonStore.findValue("description").asText();
                    String section_id = jsonStore.findValue("section_id").asText();
                    String website = jsonStore.findValue("website").asText();
                    // category_title fills the constructor argument that GetStoreRequest names
                    // tagline.
                    String category_title = jsonStore.findValue("category_title").asText();
                    String is_open = jsonStore.findValue("is_open").asText();

                    // An avg_rating whose text is empty, including object or array values, becomes
                    // "0", so every Store here has a non-empty rating.
                    if(avg_rating.equals("")) {
                        avg_rating = "0";
                    }

                    // All arguments are strings in the Store constructor's order. Reordering any
                    // two still compiles but puts values in the wrong fields, e.g. lng and lat.
                    Store store = new Store(id, user_id, title, address, category_id, photo, lng, lat,
                            status, integrated_1c, views_count, reviews_count, avg_rating, work_time_mon,
                            work_time_tue, work_time_wed, work_time_thu, work_time_fri, work_time_sat,
                            work_time_sun, break_mon, break_tue, break_wed, break_thu, break_fri,
                            break_sat, break_sun, items_count, distance, is_saved, my_rating, my_review,
                            description, section_id, website, category_title, is_open);

                    allStore.add(store);
                }

                // Set only on the 200 path, after every element has been converted.
                ApiHelper.session.setStores(allStore);
            }

            // Always recorded, so the listener can distinguish an empty list from a response that
            // carried no list.
            ApiHelper.session.setStatusCode(statusCode);

            // Data reaches callers through ApiHelper.session; this return value is null.
            return null;
        }
    }
}
