/*
 * Fetches all shops that run marketing campaigns with a GET request. The reply is parsed the same
 * way as the favourites list: the status code goes into a field, and then, under the ApiHelper
 * class lock, a new shared Session gets a StoreWithSales list, filled only for status 200. The
 * listener receives that Session.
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

public class GetStoresWithSalesRequest extends BaseRequest<Session> {

	/**
	 * Set by parseNetworkResponse before the parser runs, because the parser reads it instead of
	 * taking it as an argument.
	 */
	private int statusCode;

	public GetStoresWithSalesRequest(String token, Map<String, String> params,
											 Response.Listener<Session> listener, Response.ErrorListener errorListener) {
		super(Method.GET, "https://api.example/api/web/v1/marketing-campaigns/shops?access-token=" + token,
				params, listener, errorListener);
		setShouldCache(false);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Returns the params map given to the constructor as headers.
		return params;
	}

	@Override
	protected Response<Session> parseNetworkResponse(NetworkResponse response) {
		Logs.debug("response " + new String(response.data));
		Logs.debug("response Код ответа " + response.statusCode);

		statusCode = response.statusCode;
		// The shared lock stops another request from swapping ApiHelper.session before it is
		// returned here.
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
		 * Always creates a new Session, so an earlier list is discarded. Only a 200 status adds
		 * shops, but the status code is set in every case.
		 */
		protected Session parseStores(JsonNode jsonNode){
			ApiHelper.session = new Session();

			if(statusCode == 200) {

				ArrayList<StoreWithSales> allStore = new ArrayList<>();

				for(Iterator<JsonNode> ite = jsonNode.elements(); ite.hasNext(); ){
					JsonNode jsonStore = ite.next();

					// Each key is looked up anywhere in the shop object, and its value is kept as
					// text, whatever the JSON type.
					String shopId = jsonStore.findValue("shop_id").asText();
					String shopTitle = jsonStore.findValue("shop_title").asText();
					String shopAddress = jsonStore.findValue("shop_address").asText();
					String campaignCount = jsonStore.findValue("campaign_count").asText();
					String isNew = jsonStore.findValue("is_new").asText();

					StoreWithSales storeWithSale = new StoreWithSales(shopId, shopTitle, shopAddress, campaignCount, isNew);
					allStore.add(storeWithSale);
				}
				ApiHelper.session.setStoreWithSales(allStore);
			}
			ApiHelper.session.setStatusCode(statusCode);

			return null;
		}
	}
}
