package com.evterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends ApiTest {

    private LoginActivity signIn(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        activity.findViewById(R.id.buttonSignIn).performClick();
        return activity;
    }

    @Test
    public void logInStoresTheTokenAndOpensHome() {
        LoginActivity activity = signIn("user@example.com", "secret");
        waitFor(SessionManager::isLoggedIn);

        assertEquals(api.db.accounts.get(0).token, SessionManager.getToken());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartScreenActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheError() {
        LoginActivity activity = signIn("user@example.com", "wrong");
        View error = activity.findViewById(R.id.textErrorLogin);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertFalse(SessionManager.isLoggedIn());
    }

    @Test
    public void emptyFieldsAreCaught() {
        signIn("", "");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.field_empty), ShadowToast.getTextOfLatestToast());
    }
}
