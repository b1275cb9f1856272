/*
 * Fetches a shop's goods and services list with an uncached GET and sends the params map as
 * headers. The JSON array is parsed by an inner Parser into GoodsServicesStore objects. The status
 * code is stored in a field before parsing because the parser reads it. The parser writes the
 * result into the shared ApiHelper.session, which is then handed to the listener, all under the
 * ApiHelper class lock.
 */
package com.evterex.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.object.GoodsServicesStore;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;
import com.evterex.utils.Parser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class GetActiveGoodsServicesStoreRequest extends BaseRequest<Session>{

	/**
	 * Holds the HTTP status of the response being parsed. It must be set before parser.parse runs,
	 * since the inner parser uses it to decide whether to read the body.
	 */
	private int statusCode;

	public GetActiveGoodsServicesStoreRequest(String access_token, Map<String, String> params, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
		super(Method.GET, "https://api.shop.example/api/web/v1/shops/items?access-token=" + access_token, params, listener, errorListener);
		setShouldCache(false);
	}

	/**
	 * The params map supplied to the constructor is sent as the HTTP headers of this GET.
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return params;
	}
	
	@Override
	protected 	Response<Session> parseNetworkResponse(NetworkResponse response) {
		Logs.debug("response " + new String(response.data));
		Logs.debug("response Код ответа " + response.statusCode);
		// Set before the parser is created and run. Reordering these steps would make the parser
		// see the previous or default status.
		statusCode = response.statusCode;
		ActiveGoodsServicesStoreParser parser = new ActiveGoodsServicesStoreParser();
		synchronized (ApiHelper.class) {
			parser.parse(response.data);
			// Returns the session the parser just installed, not the parser's return value, which
			// is null.
			return Response.success(ApiHelper.session, parseCacheHeaders(response));
		}
	}

	/**
	 * An inner class, so it can read the enclosing request's statusCode. Its only output is the
	 * side effect on ApiHelper.session.
	 */
	private class ActiveGoodsServicesStoreParser extends Parser {

		@Override
		protected Object parseNode(JsonNode node) {
			return parseGoodsServicesStores(node);
		}

		/**
		 * Always replaces ApiHelper.session. On status 200 it walks the root array's elements.
		 * Each field is read with Jackson's findValue, which searches the item's whole subtree for
		 * the first matching key.
		 */
		protected Session parseGoodsServicesStores(JsonNode jsonNode){
			ApiHelper.session = new Session();
	   	    if(statusCode == 200){
	   	       ArrayList<GoodsServicesStore> goodsServicesStore = new ArrayList<GoodsServicesStore>();
	   	       Iterator<JsonNode> ite = jsonNode.elements();
	   	       while(ite.hasNext()){
	   	    	 JsonNode jsonItem = ite.next();
		     	 String parentId = jsonItem.findValue("parent_id").asText();
		     	 String lvl = jsonItem.findValue("lvl").asText();
		     	 String id = jsonItem.findValue("id").asText();
		     	 String name = jsonItem.findValue("name").asText();
		     	 String totalChildrenCount = jsonItem.findValue("total_children_count").asText();
		     	 String dataType = jsonItem.findValue("data_type").asText();
		     	 String choosenChildrenCount = jsonItem.findValue("choosen_children_count").asText();
		     	 String status = jsonItem.findValue("status").asText();
		     	 String price = jsonItem.findValue("price").asText();
		     	 String unit = jsonItem.findValue("uom").asText();
		     	 
		     	// Items whose choosen_children_count is empty text are dropped. For example, with
		     	// three elements where one has an empty count, the session list holds two.
		     	if(!choosenChildrenCount.equals("")){
			     	 GoodsServicesStore goodsServices = new GoodsServicesStore(parentId, lvl, id, name, totalChildrenCount, 
		   	      			dataType, choosenChildrenCount, status, price, unit);
			     	 
		   	      	 goodsServicesStore.add(goodsServices);
		     	}
		      }
	   	    	ApiHelper.session.setGoodsServicesStores(goodsServicesStore);
	   	    }
	   	 ApiHelper.session.setStatusCode(statusCode);
	   	  // Returns null because the caller returns ApiHelper.session directly.
	   	  return null;
		}
	}
}
