/*
 * Sends an uncached POST to the saved-items endpoint, handing the caller's params map to
 * BaseRequest. The answer body is only logged, and the listener gets a new shared Session holding
 * the HTTP status code.
 */
package com.evterex.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;

import java.util.Map;

public class AddObjectBasketRequest extends BaseRequest<Session>{
	
	public AddObjectBasketRequest(String access_token, Map<String, String> params, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
		super(Method.POST, "https://api.shop.example/api/web/v1/saved-items?access-token=" + access_token, params, listener, errorListener);
		setShouldCache(false);
	}
	
	@Override
	protected 	Response<Session> parseNetworkResponse(NetworkResponse response) {
		// The body is logged for debugging and then ignored, so callers can judge success only
		// from the status code on the returned Session.
		Logs.debug("response " + new String(response.data));
		Logs.debug("response Код ответа " + response.statusCode);
		synchronized (ApiHelper.class) {
			ApiHelper.session = new Session();
			ApiHelper.session.setStatusCode(response.statusCode);
		    return Response.success(ApiHelper.session, parseCacheHeaders(response));
		}
	}

}
