/*
 * Posts a product review through BaseRequest with the given params and the token in the query
 * string. The reply body is only logged. Under the ApiHelper class lock, a fresh shared Session
 * records the status code and is handed to the listener, so callers judge success by that code
 * alone.
 */
package com.evterex.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;

import java.util.Map;

public class SetMyCommentProductRequest extends BaseRequest<Session> {

	public SetMyCommentProductRequest(String token, Map<String, String> params,
									  Response.Listener<Session> listener, Response.ErrorListener errorListener) {
		super(Method.POST, "https://api.example/api/web/v1/shop-item-reviews?access-token=" + token,
				params, listener, errorListener);

		setShouldCache(false);
	}

	@Override
	protected Response<Session> parseNetworkResponse(NetworkResponse response) {
		Logs.debug("response " + new String(response.data));
		Logs.debug("response Код ответа " + response.statusCode);

        synchronized (ApiHelper.class) {
            // Replacing the Session clears any data left in it by earlier requests.
            ApiHelper.session = new Session();
            ApiHelper.session.setStatusCode(response.statusCode);

    		return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
	}
}
