/*
 * Searches shops by title with a GET request whose URL carries the access token and search text,
 * and turns the JSON reply into a Session kept in the shared ApiHelper.session.
 * parseNetworkResponse first records the status code and the X-Pagination-Page-Count header in
 * fields. Then, while holding the ApiHelper class lock, it runs the inner parser, which reads
 * those fields and builds a fresh Session. The listener receives that same shared Session object.
 * The fields must be set before parsing because the parser reads them rather than taking them as
 * arguments.
 */
package com.evterex.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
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

public class GetStoresSearchRequest extends BaseRequest<Session> {

	/**
	 * Status of the latest response, written by parseNetworkResponse before parsing and read by
	 * the inner parser to decide whether stores are read at all.
	 */
	private int statusCode;
	/**
	 * Raw page-count header value, null when the header is absent, and passed unchanged to
	 * Session.setPages.
	 */
	private String pageCount;

	public GetStoresSearchRequest(String token, String textSearch, Map<String,String>params, Response.Listener<Session> listener,
								   Response.ErrorListener errorListener) {
		super(Method.GET, "https://api.example/api/web/v1/shops/search?access-token=" + token + "&title=" + textSearch, params, listener, errorListener);
		// With caching off, Volley sends every search to the server instead of answering from its
		// cache.
		setShouldCache(false);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// The inherited params map, passed in through the constructor, is returned as the header
		// set.
		return params;
	}
	
	@Override
	protected Response<Session> parseNetworkResponse(NetworkResponse response) {
		Logs.debug("response " + new String(response.data));
		Logs.debug("response Код ответа " + response.statusCode);
		Logs.debug("response headers " + response.headers);

		// Headers are read before parsing because the parser copies pageCount into the Session it
		// builds.
		pageCount = response.headers.get("X-Pagination-Page-Count");
		statusCode = response.statusCode;

		// Every request class here builds ApiHelper.session under this same lock, so another parse
		// cannot replace the Session between this parse and the return.
		synchronized (ApiHelper.class) {
			new SearchStoresParser().parse(response.data);
		
			return Response.success(ApiHelper.session, parseCacheHeaders(response));
		}
	}
	
	class SearchStoresParser extends Parser {

		@Override
		protected Object parseNode(JsonNode node) {
			return parseStores(node);
		}

		/**
		 * Always replaces ApiHelper.session with a new Session, so stores from an earlier call are
		 * dropped. Only a 200 status fills the store list. Any other status leaves the list unset,
		 * but the status and page count are still recorded. It returns null because the result is
		 * delivered through ApiHelper.session.
		 */
		protected Session parseStores(JsonNode jsonNode) {
			ApiHelper.session = new Session();
			if (statusCode == 200){

				ArrayList<Store> allStore = new ArrayList<Store>();

				// The reply root is walked element by element, one shop object each. For an array
				// of three objects, three Store entries are built in the same order.
				for(Iterator<JsonNode> ite = jsonNode.elements(); ite.hasNext(); ){
					JsonNode jsonStore = ite.next();

					// findValue returns the first match in the whole subtree, so a key nested
					// inside a shop object is found as well as a top-level one. asText renders
					// numbers and booleans as text and a JSON null as "null".
					String id = jsonStore.findValue("id").asText();
					String userId = jsonStore.findValue("user_id").asText();
					String title = jsonStore.findValue("title").asText();
					String address = jsonStore.findValue("address").asText();
					String categoryId = jsonStore.findValue("category_id").asText();
					String photo = jsonStore.findValue("photo").asText();
					String lng = jsonStore.findValue("lng").asText();
					String lat = jsonStore.findValue("lat").asText();
					String status = jsonStore.findValue("status").asText();
					String integrated1c = jsonStore.findValue("integrated_1c").asText();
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

					String lunchMon = jsonStore.findValue("break_mon").asText();
					String lunchTue = jsonStore.findValue("break_tue").asText();
					String lunchWed = jsonStore.findValue("break_wed").asText();
					String lunchThu = jsonStore.findValue("break_thu").asText();
					String lunchFri = jsonStore.findValue("break_fri").asText();
					String lunchSat = jsonStore.findValue("break_sat").asText();
					String lunchSun = jsonStore.findValue("break_sun").asText();

					String itemsCount = jsonStore.findValue("items_count").asText();
					String distance = jsonStore.findValue("distance").asText();
					String isSaved = jsonStore.findValue("is_saved").asText();
					String myRating = jsonStore.findValue("my_rating").asText();
					String myReview = jsonStore.findValue("my_review").asText();
					String description = jsonStore.findValue("description").asText();
					String sectionId = jsonStore.findValue("section_id").asText();
					String website = jsonStore.findValue("website").asText();
					String categoryTitle = jsonStore.findValue("category_title").asText();
					String isOpen = jsonStore.findValue("is_open").asText();

					// Only an empty average rating is stored as "0"; a JSON null rating stays
					// "null".
					if(rating.equals("")) rating = "0";

					// All 37 arguments are strings, so their order must match the Store
					// constructor exactly; a swap, such as lat before lng, compiles without error.
					Store store = new Store(id,userId,title,address,categoryId,photo,lng,lat,status,
							integrated1c, views, reviews, rating, workTimeMon, workTimeTue, workTimeWed,
							workTimeThu, workTimeFri, workTimeSat, workTimeSun, lunchMon ,lunchTue,
							lunchWed, lunchThu, lunchFri, lunchSat, lunchSun, itemsCount, distance, isSaved,
                            myRating, myReview, description, sectionId, website, categoryTitle, isOpen);

					allStore.add(store);
				}
				ApiHelper.session.setStores(allStore);
			}
			// The status is recorded whether or not it was 200, so callers can check it.
			ApiHelper.session.setStatusCode(statusCode);
			ApiHelper.session.setPages(pageCount);

			return null;
		}
		
	}
}
