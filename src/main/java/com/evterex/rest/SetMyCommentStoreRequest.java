/*
 * Posts a shop review with the given params and the token in the query string. The reply is
 * reduced to its status code, which is stored in a new shared Session built under the ApiHelper
 * class lock and delivered to the listener.
 */
package com.evterex.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;

import java.util.Map;

public class SetMyCommentStoreRequest extends BaseRequest<Session> {

	public SetMyCommentStoreRequest(String token, Map<String, String> params,
									Response.Listener<Session> listener, Response.ErrorListener errorListener) {
		super(Method.POST, "https://api.example/api/web/v1/shop-reviews?access-token=" + token,
				params, listener, errorListener);

		setShouldCache(false);
	}

	@Override
	protected Response<Session> parseNetworkResponse(NetworkResponse response) {
		Logs.debug("response " + new String(response.data));
		Logs.debug("response Код ответа " + response.statusCode);

        synchronized (ApiHelper.class) {
            // Building a new Session drops whatever an earlier request had stored in
            // ApiHelper.session.
            ApiHelper.session = new Session();
            ApiHelper.session.setStatusCode(response.statusCode);

    		return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
	}

}
