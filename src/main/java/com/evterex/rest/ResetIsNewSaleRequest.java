/*
 * Marks a marketing campaign as read with a GET request carrying the token and campaign id in its
 * query. The reply body is only logged. Under the ApiHelper class lock, a new shared Session
 * records the status code and is delivered to the listener.
 */
package com.evterex.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;

public class ResetIsNewSaleRequest extends BaseRequest<Session> {

	public ResetIsNewSaleRequest(String token, String salesId, Response.Listener<Session> listener,
								 Response.ErrorListener errorListener) {
		super(Method.GET, "https://api.example/api/web/v1/marketing-campaigns/mark-read?" +
				"access-token=" + token + "&id=" + salesId, listener, errorListener);
		setShouldCache(false);
	}

	@Override
	protected Response<Session> parseNetworkResponse(NetworkResponse response) {
		Logs.debug("response " + new String(response.data));
		Logs.debug("response Код ответа " + response.statusCode);

        synchronized (ApiHelper.class) {
            // With a fresh Session, callers see only this request's status code, not data left
            // from earlier requests.
            ApiHelper.session = new Session();
            ApiHelper.session.setStatusCode(response.statusCode);

    		return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
	}
}
