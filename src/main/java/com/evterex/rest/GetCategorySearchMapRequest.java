/*
 * Searches item categories by title within one shop, with the token, title and shop_id in the
 * query string. The response status is stored in a field before the inner SearchCategoryParser
 * runs. On 200 the parser turns the root JSON array into Category objects. The result goes into a
 * new shared ApiHelper.session, which is returned to the listener under the ApiHelper class lock.
 */
package com.evterex.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.object.Category;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;
import com.evterex.utils.Parser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;

public class GetCategorySearchMapRequest extends BaseRequest<Session>{

	/**
	 * Read by SearchCategoryParser through the enclosing instance, so it has to be set before
	 * parsing starts.
	 */
	private int statusCode;

	public GetCategorySearchMapRequest(String access_token, String title, String shop_id, 
			Response.Listener<Session> listener, Response.ErrorListener errorListener) {
		super(Method.GET,"https://api.shop.example/api/web/v1/item-categories/search?access-token=" + access_token + "&title=" + title+ "&shop_id=" + shop_id, listener, errorListener);
		this.setShouldCache(shouldCache);
	}

	@Override
	protected 	Response<Session> parseNetworkResponse(NetworkResponse response) {
		Logs.debug("response " + new String(response.data));
		Logs.debug("response Код ответа " + response.statusCode);
		// Setting the status first lets the parser decide whether to read the array.
		statusCode = response.statusCode;
		SearchCategoryParser parser = new SearchCategoryParser();
		synchronized (ApiHelper.class) {
			parser.parse(response.data);
			return Response.success(ApiHelper.session, parseCacheHeaders(response));
		}
	}

	class SearchCategoryParser extends Parser{

		@Override
		protected Object parseNode(JsonNode node) {
			return parseCategories(node);
		}

		/**
		 * Always installs a new Session. For a 200 response whose root array holds two objects,
		 * the session gets a two-element category list. Any other status leaves just the code on
		 * the session.
		 */
		protected Session parseCategories(JsonNode jsonNode){
			ApiHelper.session = new Session();
	   	    if(statusCode == 200){
	   	    	ArrayList<Category> allCategory = new ArrayList<Category>();
	   	    	Iterator<JsonNode> ite = jsonNode.elements();
	   	    	while(ite.hasNext()){
	   	    		JsonNode jsonCategory = ite.next();
	   	    		// findValue searches each element's whole subtree, so a nested key with the
	   	    		// same name could be matched if the top level lacks it.
	   	    		String id = jsonCategory.findValue("id").asText();
	   	    		String name = jsonCategory.findValue("name").asText();
	   	    		String shopCount = jsonCategory.findValue("shop_count").asText();
	   	    		
	   	    		Category category = new Category(id, name, shopCount);
	   	    		allCategory.add(category);
	   	    		
	   	    	}
	   	    	ApiHelper.session.setCategories(allCategory);
	   	    	
	   	    }
	   	 ApiHelper.session.setStatusCode(statusCode);

	   	// Null is returned because the request returns ApiHelper.session itself.
	   	return null;
		}
	}
}
