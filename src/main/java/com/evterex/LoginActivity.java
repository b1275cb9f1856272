/*
 * Signs a user in by one of three routes and, on success, stores the session and opens the start
 * screen. Email and password go through signIn as a LoginRequest. Facebook and VK logins each
 * fetch the user's profile from their SDK, then send a RegistrationRequest with that provider's
 * email, id and name through registerFacebookUser or registerVkUser. SDK login results arrive
 * through onActivityResult, which hands them to the Facebook callback manager created in onCreate
 * and to VKSdk. While a social request is in flight, the sign-in form and forgot-password link are
 * hidden and the progress bar is shown; the failure paths restore them and log out of the
 * provider.
 */
package com.evterex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.rest.LoginRequest;
import com.evterex.rest.RegistrationRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.Utils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ParentActivity {
    private EditText emailField;
    private EditText passwordField;
    private TextView forgotPasswordText;
    /**
     * Hidden together with forgotPasswordText while progressBar is shown during social login; the
     * error paths set all three back.
     */
    private LinearLayout signInLayout;
    private ProgressBar progressBar;
    /**
     * Shown only when the server reports wrong credentials, and hidden again at the start of each
     * email sign-in attempt.
     */
    private TextView errorText;
    /**
     * Created in onCreate and passed every activity result, which is how the callback registered
     * with LoginManager gets called; onActivityResult relies on it being non-null.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // A screen view is sent only when analytics is enabled and the application has a tracker.
        if (EvterexApplication.analyticsEnabled) {
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker tracker = application.getTracker();
            if (null != tracker) {
                tracker.setScreenName(getResources().getString(R.string.login_screen));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
        emailField = (EditText) findViewById(R.id.editTextEmail);
        passwordField = (EditText) findViewById(R.id.editTextPassword);
        Button signInButton = (Button) findViewById(R.id.buttonSignIn);
        Button registrationButton = (Button) findViewById(R.id.buttonRegistration);
        forgotPasswordText = (TextView) findViewById(R.id.textForgotPassword);
        ImageView backButton = (ImageView) findViewById(R.id.imageBackButtonStart);
        Button fbLoginButton = (Button) findViewById(R.id.login_button_fb);
        Button vkLoginButton = (Button) findViewById(R.id.login_button_vk);
        signInLayout = (LinearLayout) findViewById(R.id.layoutSignIn);
        progressBar = (ProgressBar) findViewById(R.id.progressBarSignIn);
        errorText = (TextView) findViewById(R.id.textErrorLogin);
        // Must exist before registerCallback, and before any login result can come back through
        // onActivityResult.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The form is hidden only once Facebook reports success, which is why
                        // onCancel has nothing to restore.
                        handleLoginResult(loginResult);
                    }

                    // Nothing to undo here: the form is still visible because handleLoginResult
                    // never ran.
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        signInLayout.setVisibility(View.VISIBLE);
                        forgotPasswordText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        showShortToast(R.string.error_sign_in);
                        // Clears the Facebook session so the next tap starts a new login.
                        LoginManager.getInstance().logOut();
                    }

                    public void handleLoginResult(LoginResult loginResult) {
                        signInLayout.setVisibility(View.GONE);
                        forgotPasswordText.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        // A Graph "me" request made with the new access token; it runs
                        // asynchronously and calls back with the user's JSON.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {
                                        try {
                                            // registerFacebookUser throws JSONException when
                                            // email, id or name is missing, for example when email
                                            // permission was declined; that case lands in the
                                            // catch below and shows the no-email message.
                                            registerFacebookUser(object);
                                        } catch (JSONException e) {
                                            signInLayout.setVisibility(View.VISIBLE);
                                            forgotPasswordText.setVisibility(View.VISIBLE);
                                            progressBar.setVisibility(View.GONE);
                                            showShortToast(R.string.error_sign_in);
                                            LoginManager.getInstance().logOut();
                                            showLongToast(R.string.no_email_in_fb);
                                        }
                                    }
                                });
                        Bundle parameters = new Bundle();
                        // Only name and email are asked for; registerFacebookUser also reads id
                        // from the same object.
                        parameters.putString("fields", "name,email");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }
                });
        fbLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email permission is requested because registration sends the address; the login
                // result comes back through onActivityResult.
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this,
                        Arrays.asList("public_profile", "email"));
            }
        });
        vkLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email scope is needed because the VK callback only registers users whose
                // token carries an email.
                VKSdk.login(LoginActivity.this, "email");
            }
        });

        // Each optional view is null-checked before a listener is attached, so a layout without it
        // still works.
        if (null != backButton) {
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        if (null != registrationButton) {
            registrationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent registrationIntent = new Intent(getBaseContext(),
                            RegistrationActivity.class);
                    startActivity(registrationIntent);
                }
            });
        }
        if (null != forgotPasswordText) {
            forgotPasswordText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent resetPasswordIntent = new Intent(getBaseContext(),
                            ResetPasswordActivity.class);
                    startActivity(resetPasswordIntent);
                }
            });
        }
        // These focus listeners undo the red "no data" background that signIn sets when a field is
        // empty.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    emailField.setBackgroundResource(R.drawable.image_edit_text);
                }
            }
        });
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    passwordField.setBackgroundResource(R.drawable.image_edit_text);
                }
            }
        });
        if (null != signInButton) {
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a network, only the dialog is shown and no request is queued.
                    if (!Utils.isNetworkAvailable()) {
                        showNetworkErrorDialog();
                    } else {
                        signIn();
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook SDK sees every result first. Then VKSdk is asked, and super runs only when
        // VKSdk did not claim the result, so a Facebook result also reaches super.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // Built on each result but used only if VKSdk recognises the result as its own login.
        final VKCallback<VKAccessToken> vkCallback = new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(final VKAccessToken res) {
                signInLayout.setVisibility(View.GONE);
                forgotPasswordText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // users().get() without parameters asks for the signed-in user's profile; the
                // email comes from the token, not from this response.
                VKRequest request = VKApi.users().get();
                request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        // the token's e-mail is required for registration
                        if (null != res.email) {
                            try {
                                JSONArray data = response.json.getJSONArray("response");
                                // If the response array is empty, both stay empty strings and are
                                // still sent. With several entries, the last one wins.
                                String vkId = "";
                                String vkUserName = "";
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject attributes = data.getJSONObject(i);
                                    vkId = attributes.getString("id");
                                    vkUserName = attributes.getString("first_name") + " "
                                            + attributes.getString("last_name");
                                }
                                // Missing id, first_name or last_name throws before this call, so
                                // registration only starts with every key present.
                                registerVkUser(res.email, vkId, vkUserName);
                            } catch (JSONException e) {
                                signInLayout.setVisibility(View.VISIBLE);
                                forgotPasswordText.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                showShortToast(R.string.error_sign_in);
                                VKSdk.logout();
                            }
                        } else {
                            signInLayout.setVisibility(View.VISIBLE);
                            forgotPasswordText.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            showShortToast(R.string.error_sign_in);
                            VKSdk.logout();
                            showLongToast(R.string.no_email_in_vk);
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        signInLayout.setVisibility(View.VISIBLE);
                        forgotPasswordText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        showShortToast(R.string.error_sign_in);
                        VKSdk.logout();
                    }
                });
            }

            // A failed or cancelled VK login leaves the form untouched, since it is hidden only in
            // onResult.
            @Override
            public void onError(VKError error) {
            }
        };
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, vkCallback)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Validates both fields, then posts email and password as a LoginRequest; the outcome is
     * handled asynchronously by the two listeners.
     */
    private void signIn() {
        // Both fields are highlighted even if only one is empty; focusing a field restores its
        // normal background.
        if (isFieldEmpty(emailField) || isFieldEmpty(passwordField)) {
            emailField.setBackgroundResource(R.drawable.textfield_activated_no_data);
            passwordField.setBackgroundResource(R.drawable.textfield_activated_no_data);
            showShortToast(R.string.field_empty);
        } else {
            errorText.setVisibility(View.INVISIBLE);
            Map<String, String> parameters = new HashMap<>();
            parameters.put("email", getFieldText(emailField));
            parameters.put("password", getFieldText(passwordField));
            LoginRequest loginRequest = new LoginRequest(parameters,
                    new Response.Listener<Session>() {
                        @Override
                        public void onResponse(Session response) {
                            // A response without a token is ignored, and the form stays as it is.
                            if (null != response && null != response.getToken()) {
                                // The token, barcode and notification flag are stored before the
                                // start screen is opened, so that screen finds the session in
                                // place.
                                SessionManager.login(response.getToken());
                                SessionManager.setDiscountMyId(response.getBarcode());
                                SessionManager.setNotification(true);
                                Intent startScreenIntent = new Intent();
                                startScreenIntent.setClass(LoginActivity.this,
                                        StartScreenActivity.class);
                                // NEW_TASK with CLEAR_TASK replaces the whole task, so Back from
                                // the start screen does not return to this login form.
                                startScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(startScreenIntent);
                                showShortToast(R.string.welcome);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A null networkResponse means no HTTP reply arrived. The dialog is shown, and
                    // the message check below still runs.
                    if (null == error.networkResponse) {
                        showNetworkErrorDialog();
                    }
                    // Server errors are read from the shared static ApiHelper.errorMessage, not
                    // from the VolleyError. Only the exact text "Incorrect username or password."
                    // shows errorText and highlights the fields; other messages produce no visible
                    // change.
                    if (null != ApiHelper.errorMessage.getErrors()) {
                        for (String message : ApiHelper.errorMessage.getErrors()) {
                            if (message.equals("Incorrect username or password.")) {
                                errorText.setVisibility(View.VISIBLE);
                                emailField.setBackgroundResource(R.drawable.textfield_activated_no_data);
                                passwordField.setBackgroundResource(R.drawable.textfield_activated_no_data);

                            }
                        }
                    }
                }
            });
            ApiHelper.addToRequestQueue(loginRequest);
        }
    }

    /**
     * Builds a "fb" provider registration from the Graph JSON's email, id and name, and fills the
     * remaining profile fields with empty strings. getString throws JSONException on any missing
     * key before a request is queued, and the caller handles that.
     */
    private void registerFacebookUser(JSONObject data)
            throws JSONException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("security_provider", "fb");
        parameters.put("email", data.getString("email"));
        // the Facebook user id serves as the password
        parameters.put("password", data.getString("id"));
        parameters.put("full_name", data.getString("name"));
        parameters.put("gender", "");
        parameters.put("phone", "");
        parameters.put("birthday", "");
        parameters.put("married", "");
        parameters.put("has_children", "");
        parameters.put("has_car", "");
        parameters.put("address", "");
        RegistrationRequest registrationRequest = new RegistrationRequest(parameters,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        // The same session setup as signIn; without a token, the form is restored
                        // and the provider session is cleared.
                        if (null != response && null != response.getToken()) {
                            SessionManager.login(response.getToken());
                            SessionManager.setDiscountMyId(response.getBarcode());
                            SessionManager.setNotification(true);
                            Intent startScreenIntent = new Intent();
                            startScreenIntent.setClass(LoginActivity.this, StartScreenActivity.class);
                            // CLEAR_TOP with NEW_TASK clears only the activities above an existing
                            // start screen in the task, not the whole task as signIn does.
                            startScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(startScreenIntent);
                            showShortToast(R.string.welcome);
                        } else {
                            signInLayout.setVisibility(View.VISIBLE);
                            forgotPasswordText.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            showShortToast(R.string.error_sign_in);
                            LoginManager.getInstance().logOut();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The three checks are independent, so one error can run more than one block and
                // repeat the toasts and the logout.
                if (null == error.networkResponse) {
                    showNetworkErrorDialog();
                    signInLayout.setVisibility(View.VISIBLE);
                    forgotPasswordText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    showShortToast(R.string.error_sign_in);
                    LoginManager.getInstance().logOut();
                }
                // The server's general message is toasted first, followed by the generic sign-in
                // error.
                if (null != ApiHelper.errorMessage.getMessage()) {
                    showShortToast(ApiHelper.errorMessage.getMessage());
                    signInLayout.setVisibility(View.VISIBLE);
                    forgotPasswordText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    showShortToast(R.string.error_sign_in);
                    LoginManager.getInstance().logOut();
                }
                // Each listed server error gets its own toast before the form is restored.
                if (null != ApiHelper.errorMessage.getErrors()) {
                    for (String errorMessage : ApiHelper.errorMessage.getErrors()) {
                        showShortToast(errorMessage);
                    }
                    signInLayout.setVisibility(View.VISIBLE);
                    forgotPasswordText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    showShortToast(R.string.error_sign_in);
                    LoginManager.getInstance().logOut();
                }
            }
        });
        ApiHelper.addToRequestQueue(registrationRequest);
    }

    /**
     * Same registration as registerFacebookUser, but with provider "vk" and values the VK callback
     * already extracted. Nothing here reads JSON, so an empty id or name is sent as given.
     */
    private void registerVkUser(String email, String vkId, String name) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("security_provider", "vk");
        parameters.put("email", email);
        // the VK user id serves as the password
        parameters.put("password", vkId);
        parameters.put("full_name", name);
        parameters.put("gender", "");
        parameters.put("phone", "");
        parameters.put("birthday", "");
        parameters.put("married", "");
        parameters.put("has_children", "");
        parameters.put("has_car", "");
        parameters.put("address", "");
        RegistrationRequest vkRegisterRequest = new RegistrationRequest(parameters,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        if (null != response && null != response.getToken()) {
                            SessionManager.login(response.getToken());
                            SessionManager.setDiscountMyId(response.getBarcode());
                            SessionManager.setNotification(true);
                            Intent startScreenIntent = new Intent();
                            startScreenIntent.setClass(LoginActivity.this, StartScreenActivity.class);
                            startScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(startScreenIntent);
                            showShortToast(R.string.welcome);
                        } else {
                            signInLayout.setVisibility(View.VISIBLE);
                            forgotPasswordText.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            showShortToast(R.string.error_sign_in);
                            LoginManager.getInstance().logOut();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // As with Facebook, these checks are independent and can all run for one error;
                // each one logs out of VK.
                if (null == error.networkResponse) {
                    showNetworkErrorDialog();
                    signInLayout.setVisibility(View.VISIBLE);
                    forgotPasswordText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    showShortToast(R.string.error_sign_in);
                    VKSdk.logout();
                }
                if (null != ApiHelper.errorMessage.getMessage()) {
                    showShortToast(ApiHelper.errorMessage.getMessage());
                    signInLayout.setVisibility(View.VISIBLE);
                    forgotPasswordText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    showShortToast(R.string.error_sign_in);
                    VKSdk.logout();
                }
                if (null != ApiHelper.errorMessage.getErrors()) {
                    for (String errorMessage : ApiHelper.errorMessage.getErrors()) {
                        showShortToast(errorMessage);
                    }
                    signInLayout.setVisibility(View.VISIBLE);
                    forgotPasswordText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    showShortToast(R.string.error_sign_in);
                    VKSdk.logout();
                }
            }
        });
        ApiHelper.addToRequestQueue(vkRegisterRequest);
    }

}
