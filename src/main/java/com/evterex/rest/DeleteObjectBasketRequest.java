/*
 * Issues an uncached DELETE for one saved item, whose id goes into the URL path and whose token
 * goes into the query string. Only the status code survives, in a new shared Session that the
 * listener receives.
 */
package com.evterex.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;

public class DeleteObjectBasketRequest extends BaseRequest<Session>{
	
	public DeleteObjectBasketRequest(String access_token, String id_saved_items, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
		// The id is appended as a path segment before the query string, e.g. id 42 yields
		// saved-items/42?access-token=…
		super(Method.DELETE, "https://api.shop.example/api/web/v1/saved-items/" + id_saved_items + "?access-token=" + access_token, listener, errorListener);
		this.setShouldCache(false);

	}

	@Override
	protected 	Response<Session> parseNetworkResponse(NetworkResponse response) {
		Logs.debug("response " + new String(response.data));
		Logs.debug("response Код ответа " + response.statusCode);
		synchronized (ApiHelper.class) {
			ApiHelper.session = new Session();
			ApiHelper.session.setStatusCode(response.statusCode);
		    return Response.success(ApiHelper.session, parseCacheHeaders(response));
		}
	}

}
