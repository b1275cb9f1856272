/*
 * Turns each Volley Request into an OkHttp call and the OkHttp Response back into Volley's
 * HttpResponse. executeRequest derives a client with the request's timeout, resolves the URL
 * through targetUrl, merges headers, picks the method and body, runs the call on the calling
 * thread, and copies the status, headers and body stream back.
 */
package com.evterex.rest.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Volley's HTTP stack on OkHttp. When the system property evterex.api is set (for example
 * http://127.0.0.1:8080), every request goes to that address with its own path and query; when it
 * is unset, the URL goes out as written.
 */
public class OkHttpStack extends BaseHttpStack {

    static final String API_PROPERTY = "evterex.api";

    /**
     * Shared by all requests; the newBuilder copies keep its connection pool, so per-request
     * timeouts do not cost new connections.
     */
    private final OkHttpClient client = new OkHttpClient();

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        int timeoutMs = request.getTimeoutMs();
        // A timeout of 2500 ms, for example, limits connect, read and write to 2500 ms each, not
        // the call as a whole.
        OkHttpClient requestClient = client.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(targetUrl(request.getUrl()));
        // The request's own headers win over the additional (cache) headers, as in Volley's stacks.
        Map<String, String> headers = new HashMap<>(additionalHeaders);
        headers.putAll(request.getHeaders());
        // header() replaces any value already set for a name, so each merged key is sent once.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }

        // Only POST and PATCH carry the body; DELETE and OPTIONS go without one, as in
        // Volley's HurlStack.
        switch (request.getMethod()) {
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.DELETE:
                builder.delete();
                break;
            case Request.Method.OPTIONS:
                builder.method("OPTIONS", null);
                break;
            case Request.Method.POST:
                builder.post(body(request));
                break;
            case Request.Method.PATCH:
                builder.patch(body(request));
                break;
            default:
                // Any method code not listed above ends up here, and no request is sent.
                throw new IllegalStateException("Unknown method type " + request.getMethod());
        }

        Response response = requestClient.newCall(builder.build()).execute();
        List<Header> responseHeaders = new ArrayList<>();
        Headers okHeaders = response.headers();
        // Copies headers by index, so a name that is repeated in the response, such as several
        // Set-Cookie headers, stays as separate entries.
        for (int i = 0; i < okHeaders.size(); i++) {
            responseHeaders.add(new Header(okHeaders.name(i), okHeaders.value(i)));
        }
        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            return new HttpResponse(response.code(), responseHeaders);
        }
        // The body is handed over as an open stream for Volley to read; OkHttp reports
        // contentLength as -1 when the length is unknown.
        return new HttpResponse(response.code(), responseHeaders, (int) responseBody.contentLength(),
                responseBody.byteStream());
    }

    /**
     * The URL as written, or, with evterex.api set, the same path and query on that scheme, host
     * and port.
     */
    static String targetUrl(String url) {
        // Read on every call, so setting or clearing the property takes effect on the next
        // request.
        String api = System.getProperty(API_PROPERTY);
        if (api == null || api.isEmpty()) {
            return url;
        }
        HttpUrl base = HttpUrl.parse(api);
        HttpUrl original = HttpUrl.parse(url);
        if (base == null || original == null) {
            throw new IllegalArgumentException("Cannot send " + url + " to " + API_PROPERTY + "=" + api);
        }
        // base.port() gives the scheme's default when the property names no port, so an http value
        // without one sends to port 80.
        return original.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port())
                .build().toString();
    }

    /**
     * A null body becomes an empty array, so a POST or PATCH with no content still sends a
     * zero-length body with the request's content type.
     */
    private static RequestBody body(Request<?> request) throws AuthFailureError {
        byte[] body = request.getBody();
        return RequestBody.create(MediaType.parse(request.getBodyContentType()),
                body == null ? new byte[0] : body);
    }
}
