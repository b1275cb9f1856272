/*
 * Changes the status of one saved item with a PATCH request, sending the params to a URL that
 * holds the item id and the token. Only the reply's status code is kept, in a new shared Session
 * built under the ApiHelper class lock and passed to the listener.
 */
package com.evterex.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;

import java.util.Map;

public class SetStatusObjectBasketRequest extends BaseRequest<Session> {

	public SetStatusObjectBasketRequest(String token, String id, Map<String, String>params,
										Response.Listener<Session> listener, Response.ErrorListener errorListener) {
		// The item id forms a path segment, so for id 42 the path ends in saved-items/42 before
		// the query.
		super(Method.PATCH, "https://api.example/api/web/v1/saved-items/" + id + "?access-token=" + token,
				params, listener, errorListener);

		setShouldCache(false);
	}

	@Override
	protected Response<Session> parseNetworkResponse(NetworkResponse response) {
		Logs.debug("response " + new String(response.data));
		Logs.debug("response Код ответа " + response.statusCode);

        synchronized (ApiHelper.class) {
            // A new Session ensures the listener reads only this PATCH's status code.
            ApiHelper.session = new Session();
            ApiHelper.session.setStatusCode(response.statusCode);

    		return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
	}
}
