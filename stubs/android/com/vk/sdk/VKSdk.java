// Stand-in for the VK SDK's VKSdk (not rebuilt: VK sign-in is a sign-in service).
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Logging in (login(activity, scope)) returns to the activity's onActivityResult, on the main
 * thread, as the sign-in screen would: RESULT_OK when an account has been put on this stand-in
 * (setAccount), else RESULT_CANCELED. onActivityResult(requestCode, resultCode, data, callback)
 * then signs that account in and calls onResult with its token, or calls onError.
 */
public class VKSdk {
    private static final int REQUEST_CODE = 10485;
    private static JSONObject account;
    private static String accountEmail;
    private static boolean loggedIn;

    /**
     * Does nothing. The real initialize reads the app id from resources and loads any saved token.
     */
    public static void initialize(Context applicationContext) {
    }

    /** Puts the account that signs in on this stand-in; a null id takes it off. */
    public static void setAccount(String id, String firstName, String lastName, String email) {
        try {
            account = id == null ? null : new JSONObject().put("id", id)
                    .put("first_name", firstName).put("last_name", lastName);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        accountEmail = email;
        loggedIn = false;
    }

    /** The signed-in user as users.get lists it, or null; read by this stand-in's VKRequest. */
    public static JSONObject signedInUser() {
        return loggedIn ? account : null;
    }

    public static void login(final Activity activity, String... scope) {
        final int resultCode = account != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                            int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, REQUEST_CODE, resultCode, null);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException
                            ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data,
            VKCallback<VKAccessToken> callback) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && account != null) {
            // Kept only in memory. The real SDK saves the token, so a sign-in outlives the
            // process.
            loggedIn = true;
            callback.onResult(new VKAccessToken(accountEmail));
        } else {
            callback.onError(new VKError());
        }
        return true;
    }

    public static void logout() {
        loggedIn = false;
    }
}
