/*
 * Requests a single discount by id and records only the HTTP status code on a new shared
 * ApiHelper.session. The body is logged but not parsed. Replacing and returning the session happen
 * under the ApiHelper.class lock.
 */
package com.evterex.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;

public class GetDiscountDetailRequest extends BaseRequest<Session> {

    public GetDiscountDetailRequest(String token, String id, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        // The id becomes a path segment, so id "15" gives .../discounts/15?access-token=... with
        // the token after it.
        super(Method.GET, "https://shop.example/api/web/v1/discounts/" + id + "?access-token=" + token, listener, errorListener);

        setShouldCache(false);
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);

        // Replacing ApiHelper.session and capturing it in Response.success under one lock stops
        // another request from substituting its own session in between.
        synchronized (ApiHelper.class) {
            ApiHelper.session = new Session();
            ApiHelper.session.setStatusCode(response.statusCode);

            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }
}
