// Stand-in for the Facebook SDK's GraphRequest
// (not rebuilt: Facebook sign-in is a sign-in service).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/** A me request answers, on the main thread, with the token's id and the asked fields it has. */
public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken,
            GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Makes no network call, unlike the SDK, which asks the Graph API. Here the answer is built
     * from the token, and only name and email among the requested fields are answered.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = new JSONObject();
                try {
                    me.put("id", accessToken.userId);
                    for (String field : parameters.getString("fields", "").split(",")) {
                        if (field.equals("name")) {
                            me.put("name", accessToken.name);
                        } else if (field.equals("email")) {
                            // an account without an e-mail answers without the field
                            me.put("email", accessToken.email);
                        }
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }
}
