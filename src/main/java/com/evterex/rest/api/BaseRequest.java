/*
 * Base for the app's Volley requests. Both constructors set a single-attempt retry policy and log
 * the URL with its token masked. The overrides supply the shared default headers and the caller's
 * form parameters, pass successes to the listener, and turn failed responses into
 * ApiHelper.errorMessage. Subclasses parse the body and can use parseCacheHeaders, whose entry
 * lifetime depends on shouldCache().
 */
package com.evterex.rest.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evterex.utils.Logs;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class BaseRequest<T> extends Request<T> {

    protected final Response.Listener<T> listener;
    protected final Map<String, String> params;
    protected boolean shouldCache = true;

    public BaseRequest(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        this.listener = listener;

        // This constructor starts with an empty map, so getParams never returns null.
        this.params = new HashMap<>();

        // A 100000 ms (100 s) timeout with 0 retries means a single attempt, so the backoff
        // multiplier has no effect.
        setRetryPolicy(new DefaultRetryPolicy(
                100000,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // токен доступа в лог не попадает
        Logs.debug("getUrl " + String.valueOf(getUrl()).replaceAll("access-token=[^&]*", "access-token=***"));
    }

    public BaseRequest(int method, String url, Map<String, String> params, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        // A null map becomes an empty one; a non-null map is kept by reference, so later changes
        // by the caller are seen by getParams.
        this.params = params == null ? new HashMap<String, String>() : params;

        this.listener = listener;

        setRetryPolicy(new DefaultRetryPolicy(
                100000,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // токен доступа в лог не попадает
        Logs.debug("getUrl " + String.valueOf(getUrl()).replaceAll("access-token=[^&]*", "access-token=***"));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Returns the one static map shared by all requests, so any change to it applies to every
        // request.
        return ApiHelper.DEFAULT_HEADERS;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    protected void deliverResponse(T response) {
        // A null listener is allowed; the response is then dropped silently.
        if (listener != null) {
            this.listener.onResponse(response);
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        Logs.error("parseNetworkError call");
        if (volleyError != null) {
            Logs.error("volleyError1 " + volleyError.getMessage());
            // A new ErrorMessage replaces the previous one for every error, even one without a
            // response, in which case both its fields stay null.
            ApiHelper.errorMessage = new ErrorMessage();
            if (volleyError.networkResponse != null) {
                Logs.error("volleyError2 " + new String(volleyError.networkResponse.data));
                Logs.error("volleyError2 Код ошибки " + volleyError.networkResponse.statusCode);

                ObjectMapper mapper = new ObjectMapper();
                try {
                    JsonNode jsonNode = mapper.readTree(new String(volleyError.networkResponse.data));

                    // For 422 the body is read as a collection and each element adds its
                    // "message". For example, two field errors give a two-item list. Any other
                    // status takes the first "message" found anywhere in the tree, or none.
                    if (volleyError.networkResponse.statusCode == 422) {
                        ArrayList<String> errorList = new ArrayList<>();

                        Iterator<JsonNode> ite = jsonNode.elements();

                        while (ite.hasNext()) {
                            String errorText = ite.next().findValue("message").asText();
                            errorList.add(errorText);
                        }

                        ApiHelper.errorMessage.setErrors(errorList);
                    } else {
                        // findPath gives a missing node when no "message" exists, and asText(null)
                        // then yields null rather than an empty string.
                        String errorText = jsonNode.findPath("message").asText(null);
                        ApiHelper.errorMessage.setMessage(errorText);
                    }
                } catch (IOException e) {
                    // On unparseable JSON the error object keeps null fields and the error is
                    // still passed on.
                    e.printStackTrace();
                }
            }
        }
        // Parsing only fills ApiHelper.errorMessage; the error handed on comes from Volley's
        // default handling.
        return super.parseNetworkError(volleyError);
    }

    /**
     * Times come from the clock, not server cache headers. With caching on, softTtl is now and ttl
     * is now plus 86,400,000 ms (24 h), so a stored entry needs refreshing at once yet stays
     * usable for a day. With caching off, both are 0, which makes the entry already expired.
     */
    public Cache.Entry parseCacheHeaders(NetworkResponse response) {
        // Текущее время
        long now = System.currentTimeMillis();

        // Заголовок с сервера
        Map<String, String> headers = response.headers;

        long serverDate = 0;
        // получаем Date из заголовка
        String serverDateStr = headers.get("Date");
        if (serverDateStr != null) {
            // The server Date is kept in epoch milliseconds; 0 means the header was absent.
            serverDate = HttpHeaderParser.parseDateAsEpoch(serverDateStr);
        }

        // Получаем Etag
        String serverEtag = headers.get("ETag");
        // Продолжительность времени сколько прошло с момета получения данных
        // через запрос
        long cacheHitButRefreshed = 0; // в милисекундах
        // Продолжительность времени сколько прошло с момета формирования данных
        // сервером, когданных считаются устаревшими
        final long cacheExpired = 24 * 60 * 60 * 1000; // в милисекундах
        long softExpire = 0;
        long finalExpire = 0;

        if(shouldCache()) {
            softExpire = now + cacheHitButRefreshed;
            finalExpire = now + cacheExpired;
        }

        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = serverEtag;
        entry.softTtl = softExpire;
        entry.ttl = finalExpire;
        entry.serverDate = serverDate;
        entry.responseHeaders = headers;

        return entry;
    }
}
