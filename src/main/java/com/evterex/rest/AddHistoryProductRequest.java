/*
 * Requests the detail view of one shop item by id and discards the response body. Only the HTTP
 * status code is kept, in a new Session that replaces the shared ApiHelper.session and is handed
 * to the listener.
 */
package com.evterex.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;

public class AddHistoryProductRequest extends BaseRequest<Session>{

	public AddHistoryProductRequest(String access_token, String id, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
		super(Method.GET, "https://api.shop.example/api/web/v1/shop-items/detail-view?access-token=" + access_token+ "&id=" + id, listener, errorListener);
		setShouldCache(false);
	}

	@Override
	protected 	Response<Session> parseNetworkResponse(NetworkResponse response) {
		Logs.debug("response " + new String(response.data));
		Logs.debug("response Код ответа " + response.statusCode);
		// The Session is replaced and returned under the ApiHelper class lock, the same monitor
		// every request in this package takes before swapping the shared session.
		synchronized (ApiHelper.class) {
			ApiHelper.session = new Session();
			ApiHelper.session.setStatusCode(response.statusCode);
			return Response.success(ApiHelper.session, parseCacheHeaders(response));
		}
	}

}
