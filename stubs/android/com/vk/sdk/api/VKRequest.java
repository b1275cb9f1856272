// Stand-in for the VK SDK's VKRequest (not rebuilt: VK sign-in is a sign-in service).
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** users.get: answers, on the main thread, with the signed-in user, or fails when none is. */
public class VKRequest {

    public static abstract class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }

    public void executeWithListener(final VKRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject user = VKSdk.signedInUser();
                if (user == null) {
                    listener.onError(new VKError());
                    return;
                }
                JSONObject json;
                try {
                    // Only id, first_name and last_name are sent, with no network call. Real
                    // users.get also returns the fields the request names.
                    json = new JSONObject().put("response", new JSONArray().put(user));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                listener.onComplete(new VKResponse(json));
            }
        });
    }
}
