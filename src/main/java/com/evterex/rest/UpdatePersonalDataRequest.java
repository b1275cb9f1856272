/*
 * Sends a profile update as a PATCH with the access token in the query and the caller's
 * parameters. It answers with a fresh Session that holds only the HTTP status code, stores that
 * Session in the shared ApiHelper.session, and the listener then receives the same object.
 */
package com.evterex.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;

import java.util.Map;

public class UpdatePersonalDataRequest extends BaseRequest<Session> {
    public UpdatePersonalDataRequest(String token, Map<String, String> params, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        super(Method.PATCH, "https://api.shop.example/api/web/v1/profile/update?access-token=" + token, params, listener, errorListener);
        Logs.debug("parameters " + params);
        // With caching off, parseCacheHeaders leaves both expiry times at 0.
        setShouldCache(false);
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);
        synchronized (ApiHelper.class) {
            ApiHelper.session = new Session();
            ApiHelper.session.setStatusCode(response.statusCode);
            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }
}
