/*
 * Issues an uncached DELETE to the saved-shops endpoint. The params map is given to BaseRequest
 * and is also returned as the request headers. The answer is reduced to a fresh shared Session
 * carrying the status code.
 */
package com.evterex.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;

import java.util.Map;

public class DeleteStoreFavoriteRequest extends BaseRequest<Session>{
	
	public DeleteStoreFavoriteRequest(String access_token, Map<String, String> params, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
		super(Method.DELETE, "https://api.shop.example/api/web/v1/saved-shops?access-token=" + access_token, params, listener, errorListener);
		this.setShouldCache(false);

	}
	
	/**
	 * Volley takes request headers from getHeaders, so every params entry travels as an HTTP
	 * header. Because the superclass's getHeaders is not called, the request sends no headers
	 * other than these.
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return params;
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
