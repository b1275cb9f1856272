/*
 * Runs the forgotten-password screen. The user enters an email and starts a reset with either the
 * button or the keyboard's Done action, and both lead to requestPasswordReset. That method queues
 * a ResetPasswordRequest through ApiHelper. The server's success sentence shows a toast and closes
 * the screen, while errors reveal inline labels for an unknown or malformed email. A screen view
 * goes to analytics when analytics is enabled and a tracker exists.
 */
package com.evterex;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.rest.ResetPasswordRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Класс отвечает за экран сброса пароля
 */
public class ResetPasswordActivity extends ParentActivity {
	
	private EditText emailField;
	private TextView incorrectEmailView, notRegisteredEmailView; 
	
	/**
	 * Метод, который вызывается при создании Activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_reset_password);
		
		//GOOGLE ANALYTICS
		if(EvterexApplication.analyticsEnabled){
			EvterexApplication application = EvterexApplication.getInstance();
			Tracker tracker = application.getTracker();
			
			if (tracker != null) {
				tracker.setScreenName(getResources().getString(R.string.forgotten_password_screen));
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
		    }
		}
		
		emailField = (EditText) findViewById(R.id.emailForReset);
		Button resetPassword = (Button) findViewById(R.id.buttonResetPassword);
		incorrectEmailView = (TextView) findViewById(R.id.incorrectEmail);
		notRegisteredEmailView = (TextView) findViewById(R.id.notRegisterEmail);
		ImageView buttonBack = (ImageView) findViewById(R.id.imageBackButtonStart);
		
		// findViewById returns null when the layout lacks the icon, so the back handler is
		// attached only if it exists.
		if (buttonBack != null) {
			buttonBack.setOnClickListener(new OnClickListener() {
			
			
			/**
			 * Обработчик нажатия на кнопку "НАЗАД"
			 */
			@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		
		emailField.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			/**
			 * Метод, который засвечивает и сбрасывает поле ввода для email адреса, при изменении фокуса на данное поле 
			 */
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus resets the background to image_edit_text; losing focus leaves it
				// unchanged.
				if (hasFocus) {
					emailField.setBackgroundResource(R.drawable.image_edit_text);
				}
				}
		});
		
		emailField.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				
				// Only the Done action is consumed: the keyboard is hidden and focus cleared
				// before the request is sent. Other actions return false and keep their default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					hideKeyboard(v);
					emailField.clearFocus();
					requestPasswordReset();
					handled = true;
				}
				
				return handled;
			}
		});
		
		if (resetPassword != null) {
			resetPassword.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {			
					requestPasswordReset();
				}
			});
		}
		
	}
	
	/**
	 * Метод, который отвечает за вызов запроса на сброс пароля на сервере
	 */
	private void requestPasswordReset() {
		
		String email = getFieldText(emailField);
		
		// A blank email only shows a toast; otherwise both inline labels are hidden (INVISIBLE, so
		// they keep their space) before the new request.
		if (!isFieldEmpty(emailField)) {
			
			notRegisteredEmailView.setVisibility(View.INVISIBLE);
			incorrectEmailView.setVisibility(View.INVISIBLE);
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("email", email); 
			
			ResetPasswordRequest request = new ResetPasswordRequest(params, new Response.Listener<Session>() {

				/**
				 * Метод, который обрабатывает успешный запрос сброса пароля
				 */
				@Override
				public void onResponse(Session response) {
					if (response != null) {
						// Success needs the exact English sentence from the server; any other text
						// leaves the screen open with no feedback.
						if (!response.getResetPassword().isEmpty() && response.getResetPassword().equals("Check your email for further instructions.")) {
							showShortToast(R.string.reset_password_result);
							finish();
						}						
					}
					
				}
			},
			new Response.ErrorListener() {

				/**
				 * Метод, который обрабатывает ошибку при сбросе пароля
				 */
				@Override
				public void onErrorResponse(VolleyError error) {
					// No networkResponse means no server reply, so the network dialog is shown;
					// the error list below is still checked.
					if(error.networkResponse == null){
						showNetworkErrorDialog();
					}	
					
					// Errors come from the static ApiHelper.errorMessage and are matched exactly;
					// unlike registration, the general message is not toasted here.
					if (ApiHelper.errorMessage.getErrors() != null) {
						
						for (String errorText: ApiHelper.errorMessage.getErrors()) {
							
							if (errorText.equals("There is no user with such email.")) {
								notRegisteredEmailView.setVisibility(View.VISIBLE);								
							}
							
							if (errorText.equals("Email is not a valid email address.")) {
								incorrectEmailView.setVisibility(View.VISIBLE);								
							}
						}
						
					}
					
				}
			});
			ApiHelper.addToRequestQueue(request);
		} else {
			showShortToast(R.string.enter_email);
		}
	}

}
