/*
 * Holds process-wide networking state: one lazily created Volley queue built on OkHttpStack, the
 * form-encoded default headers every BaseRequest sends, and the last Session and ErrorMessage
 * written by response and error parsing. init must run before the first add or cancelAll, because
 * the queue is built from the stored application context.
 */
package com.evterex.rest.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class ApiHelper {

    static final Map<String, String> DEFAULT_HEADERS = new HashMap<>();

    static {
        DEFAULT_HEADERS.put("Content-Type", "application/x-www-form-urlencoded");
    }

    private volatile static RequestQueue requestQueue;

    private static final Object LOCK = new Object();

    public volatile static Session session;

    public volatile static ErrorMessage errorMessage;
    private static Context appContext;

    protected ApiHelper() {
    }

    private static RequestQueue getRequestQueue() {
        synchronized (LOCK) {
            if (requestQueue == null) {
                // Built once under LOCK; later init calls do not rebuild it.
                requestQueue = Volley.newRequestQueue(appContext, new OkHttpStack());
            }
            return requestQueue;
        }
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void addToRequestQueue(Request request) {
        getRequestQueue().add(request);
    }

    public static void cancelRequest(Request request) {
        request.cancel();
    }

    public static void cancelAll(Object tag) {
        getRequestQueue().cancelAll(tag);
    }
}
