/*
 * Fetches the favourite shops that run marketing campaigns with a GET request, and turns each
 * element of the reply into a StoreWithSales kept in the shared ApiHelper.session.
 * parseNetworkResponse stores the status code in a field. Then, under the ApiHelper class lock, it
 * runs the inner parser, which builds a new Session and fills the list only for status 200. The
 * listener receives that shared Session.
 */
package com.evterex.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.object.StoreWithSales;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;
import com.evterex.utils.Parser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class GetStoresWithSalesFavoriteRequest extends BaseRequest<Session> {

	/**
	 * Written before parsing and read by the inner parser, which uses it both to gate the list and
	 * to record the status.
	 */
	private int statusCode;

	public GetStoresWithSalesFavoriteRequest(String token, Map<String, String> params,
											 Response.Listener<Session> listener, Response.ErrorListener errorListener) {
		super(Method.GET, "https://api.example/api/web/v1/marketing-campaigns/fav-shops?access-token=" + token,
				params, listener, errorListener);
		setShouldCache(false);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Returns the inherited params map as the request headers.
		return params;
	}

	@Override
	protected Response<Session> parseNetworkResponse(NetworkResponse response) {
		Logs.debug("response " + new String(response.data));
		Logs.debug("response Код ответа " + response.statusCode);

		statusCode = response.statusCode;
		// Locking on ApiHelper.class keeps the Session built here in ApiHelper.session until it is
		// returned.
		synchronized (ApiHelper.class) {
			new StoresWithSalesParser().parse(response.data);
			return Response.success(ApiHelper.session, parseCacheHeaders(response));
		}
	}

	class StoresWithSalesParser extends Parser {

		@Override
		protected Object parseNode(JsonNode node) {
			return parseStores(node);
		}

		/**
		 * Returns null, because its result is the new ApiHelper.session. A non-200 status leaves
		 * the list unset but still records the status code.
		 */
		protected Session parseStores(JsonNode jsonNode){
			ApiHelper.session = new Session();

			if(statusCode == 200) {

				ArrayList<StoreWithSales> allStore = new ArrayList<>();

				for(Iterator<JsonNode> ite = jsonNode.elements(); ite.hasNext(); ){
					JsonNode jsonStore = ite.next();

					// findValue also searches nested objects and returns the first match. asText
					// renders numbers and booleans as text, for example a campaign_count of 3
					// becomes "3".
					String shopId = jsonStore.findValue("shop_id").asText();
					String shopTitle = jsonStore.findValue("shop_title").asText();
					String shopAddress = jsonStore.findValue("shop_address").asText();
					String campaignCount = jsonStore.findValue("campaign_count").asText();
					String isNew = jsonStore.findValue("is_new").asText();

					StoreWithSales storeWithSale = new StoreWithSales(shopId, shopTitle, shopAddress,
										campaignCount, isNew);
					allStore.add(storeWithSale);
				}
				ApiHelper.session.setStoreWithSales(allStore);
			}
			ApiHelper.session.setStatusCode(statusCode);

			return null;
		}
	}
}
