// Stand-in for the Facebook SDK's LoginManager
// (not rebuilt: Facebook sign-in is a sign-in service).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

/**
 * Logging in returns to the activity's onActivityResult, on the main thread, as the sign-in
 * screen would: RESULT_OK when an account has been put on this stand-in (setAccount), else
 * RESULT_CANCELED. The callback manager then calls onSuccess with that account, or onCancel.
 */
public class LoginManager {
    private static final int REQUEST_CODE = 0xface;
    private static final LoginManager INSTANCE = new LoginManager();
    private static AccessToken account;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Puts the account that signs in on this stand-in; a null id takes it off. */
    public static void setAccount(String id, String name, String email) {
        account = id == null ? null : new AccessToken(id, name, email);
    }

    /**
     * Never calls onError, unlike the SDK. Every result that isn't OK with an account counts as a
     * cancel.
     */
    public void registerCallback(CallbackManager callbackManager,
            final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK && account != null) {
                            callback.onSuccess(new LoginResult(account));
                        } else {
                            callback.onCancel();
                        }
                        return true;
                    }
                });
    }

    /**
     * Opens no sign-in screen and ignores the permissions, unlike the SDK. The result is fixed
     * when this is called, so an account set afterwards doesn't count.
     */
    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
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

    /** No session is kept beyond the account put on this stand-in. */
    public void logOut() {
    }
}
