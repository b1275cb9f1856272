/*
 * Runs the sign-up screen. onCreate binds the form views and sends a screen view when analytics is
 * on. It also wires listeners that open pick-lists for gender and marital status, a date picker
 * for the birthday, and the terms page in a browser. The pick-lists and the date picker store
 * their choices in genderCode, marriageCode and the static DatePickerFragment.selectedDate, which
 * register later reads together with the text fields to build the request map. register queues a
 * RegistrationRequest through ApiHelper; on success the session is logged in and the start screen
 * opens, and on failure inline error labels and toasts appear.
 */
package com.evterex;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.fragments.DatePickerFragment;
import com.evterex.rest.RegistrationRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Класс отвечает за экран регистрации в приложении
 */

public class RegistrationActivity extends ParentActivity {
	private EditText nameField, emailField, phoneField, passwordField, cityField, genderField, marriedField;
	private TextView incorrectEmailView, shortPasswordView, emailNotAvailableView; 
	private CheckBox childrenCheckBox, carCheckBox;
	/**
	 * Server code for the chosen gender, "2" or "1", set by showGenderDialog; it stays empty and
	 * is sent as "" if nothing is picked.
	 */
	private String genderCode = "";
	/**
	 * Zero-based index of the chosen marital status as a string, e.g. "2" for the third entry; it
	 * stays empty until showMarriageDialog records a choice.
	 */
	private String marriageCode = "";
	
	
	/**
	 * Метод, который вызывается при создании Activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);
		
		//GOOGLE ANALYTICS
		if(EvterexApplication.analyticsEnabled){
			EvterexApplication application = EvterexApplication.getInstance();
			Tracker tracker = application.getTracker();
			
			// The tracker can be null, so a screen view is sent only when analytics is enabled and
			// a tracker exists.
			if (tracker != null) {
				tracker.setScreenName(getResources().getString(R.string.registration_screen));
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
		    }
		}
		
		TextView textAgreement2 = (TextView) findViewById(R.id.tvAgreement2);
		
		incorrectEmailView = (TextView) findViewById(R.id.incorrectEmailReg);
		shortPasswordView = (TextView) findViewById(R.id.shotPasswordReg);
		emailNotAvailableView = (TextView) findViewById(R.id.emailNotAvailableReg);
		nameField = (EditText) findViewById(R.id.editTextNamePersonalData);
		emailField = (EditText) findViewById(R.id.editTextEmailReg);
		phoneField = (EditText) findViewById(R.id.editTextPhonePersonalData);
		passwordField = (EditText) findViewById(R.id.editTextPasswordReg);
		EditText calendarField = (EditText) findViewById(R.id.editTextCalendarPersonalData);
		cityField = (EditText) findViewById(R.id.editTextCity);
	    genderField = (EditText) findViewById(R.id.editTextGenderPersonalData);
		marriedField = (EditText) findViewById(R.id.editTextMarriedPersonalData);
		childrenCheckBox = (CheckBox) findViewById(R.id.checkBoxChildrenPersonalData);
		carCheckBox = (CheckBox) findViewById(R.id.checkBoxAutoPersonalData);
		
		Button buttonRegOrUpdate = (Button) findViewById(R.id.buttonSavePersonalData);
		ImageView buttonBack = (ImageView) findViewById(R.id.imageBackButtonStart);
		
		
		// Opens the terms page through an ACTION_VIEW intent, so whichever app handles the URL
		// shows it and this screen stays underneath.
		textAgreement2.setOnClickListener(new OnClickListener() {
			
			/**
			 * Метод обрабатывает нажатие на текст с ссылкой на Пользовательское соглашение 
			 */
			@Override
			public void onClick(View v) {
				String url = "http://terms.app.example/";
			    Intent i = new Intent(Intent.ACTION_VIEW);
			    i.setData(Uri.parse(url));
			    startActivity(i);
				
			}
		});
		
		// findViewById returns null when the layout lacks the view, so the back handler is
		// attached only if the icon exists.
		if (buttonBack != null) {
			buttonBack.setOnClickListener(new OnClickListener() {
				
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
				// Gaining focus resets the background to image_edit_text, replacing any other
				// background set on the field; losing focus changes nothing.
				if (hasFocus) {
					emailField.setBackgroundResource(R.drawable.image_edit_text);
				}
				}
		});
		
        passwordField.setOnFocusChangeListener(new OnFocusChangeListener() {
			
        	/**
			 * Метод, который засвечивает и сбрасывает поле ввода для пароля, при изменении фокуса на данное поле 
			 */
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					passwordField.setBackgroundResource(R.drawable.image_edit_text);
				}
				}
		});
        
        // TYPE_NULL keeps the soft keyboard closed, so the value can only come from the dialog;
        // both a click and a focus gain open it, so the dialog appears whether a tap moves focus
        // to the field or lands on it while it is already focused.
        genderField.setInputType(InputType.TYPE_NULL);
        genderField.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showGenderDialog();
			}
		});
        
        genderField.setOnFocusChangeListener(new OnFocusChangeListener() {
			
        	/**
			 * Метод который обрабатывает изменение фокуса на поле ввода пола
			 */
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showGenderDialog();
			}
				
			}
		});

		// Same pattern as the gender field: no keyboard, and the dialog opens on click or on
		// gaining focus.
		marriedField.setInputType(InputType.TYPE_NULL);
		marriedField.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMarriageDialog();
			}
		});
		
		marriedField.setOnFocusChangeListener(new OnFocusChangeListener() {
			
        	/**
			 * Метод, который обрабатывает изменение фокуса на поле ввода семейного положения
			 */
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showMarriageDialog();
			}
				
			}
		});
		
        // Each click or focus gain adds a new DatePickerFragment tagged "datePiker"; the picked
        // date reaches register only through DatePickerFragment.selectedDate.
        if (calendarField != null) {
			calendarField.setInputType(InputType.TYPE_NULL);
			calendarField.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					/* Using our DatePickerFragment. */
					DatePickerFragment dateDialog = new DatePickerFragment();
					getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(dateDialog, "datePiker").commit();

				}
			});

			calendarField.setOnFocusChangeListener(new OnFocusChangeListener() {

				/**
				 * Метод который обрабатывает изменение фокуса на поле с датой рождения
				 */
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {

						/* Using our DatePickerFragment. */
						DatePickerFragment dateDialog = new DatePickerFragment();
						getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(dateDialog, "datePiker").commit();

					}

				}
			});
		}

        if (buttonRegOrUpdate != null) {
    		buttonRegOrUpdate.setOnClickListener(new OnClickListener() {
    			
    			
    			/**
    			 * Метод, который обрабатывает нажатие на кнопку Регистрации
    			 */
    			@Override
    			public void onClick(View v) {
    				register();
    			}
    		});
    	}
        
	}
	
	/**
	 * Метод, который вызывается при завершении Activity
	 */
	@Override
	protected void onDestroy() {
		// selectedDate is static and outlives this activity, so it is reset here; otherwise the
		// next registration screen would send the old birthday.
		super.onDestroy();
		
		/* Clearing selected date on exit from activity. */
		DatePickerFragment.selectedDate = 0;
	}
	
	/**
	 * Метод, который отображает диалоговое окно с выбором семейного положения для регистрации
	 */
	private void showMarriageDialog() {
		
		final String [] items = getResources().getStringArray(R.array.marriage);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items);
				
		Builder dialog = new Builder(this);
		dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	// The tapped row's index becomes the code, so codes follow the order of the
	        	// marriage string array.
	        	marriedField.setText(items[item]);
	        	marriageCode = String.valueOf(item);
	        	dialog.dismiss();

	        }
	    });
		
		AlertDialog alert = dialog.create();
		alert.show();
		
	}
	
	/**
	 * Метод, который отображает диалоговое окно с выбором пола для регистрации
	 */
	private void showGenderDialog() {
		
		final String [] items = getResources().getStringArray(R.array.gender);
				
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items);
		
		Builder dialog = new Builder(this);
		dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	genderField.setText(items[item]);

	        	// The first row (index 0) maps to "2" and every other row maps to "1"; e.g.
	        	// picking the second row sends gender "1".
	        	if (String.valueOf(item).equals("0")) {
					genderCode = "2";
				} else {
					genderCode = "1";
				}

	        	dialog.dismiss();
	        }
	    });
		
		AlertDialog alert = dialog.create();
		alert.show();
		
	}
	
	/**
	 * Метод, который проверяет заполненность полей и отправляет запрос на регистрацию
	 */
	private void register() {
		
		String email = getFieldText(emailField);
		String password = getFieldText(passwordField);

		// Checkbox states become the strings "1" or "0" for has_children and has_car.
		String hasChildren;

		if (childrenCheckBox.isChecked()) {
			hasChildren = "1";
		} else {
			hasChildren = "0";
		}
		
		String hasCar;

		if (carCheckBox.isChecked()) {
			hasCar = "1";
		} else {
			hasCar = "0";
		}
		
		// Only email and password block submission; the name, phone, city, gender, marital status
		// and birthday values are sent as they stand, even when blank.
		if (!(isFieldEmpty(emailField) || isFieldEmpty(passwordField))) {
			
			// Labels from an earlier failed attempt are hidden before the new request; the
			// short-password label uses INVISIBLE and keeps its layout space, while the other two
			// collapse.
			emailNotAvailableView.setVisibility(View.GONE);
			incorrectEmailView.setVisibility(View.GONE);
			shortPasswordView.setVisibility(View.INVISIBLE);
			
			// The static selectedDate is sent in string form, e.g. "0" when onDestroy reset it and
			// no date has been picked since.
			String birthday = String.valueOf(DatePickerFragment.selectedDate);
			
			Map<String, String> params = new HashMap<String, String>();
			
			params.put("email", email);
			// security_provider is always sent empty.
			params.put("security_provider", "");
			params.put("password", password);
			params.put("phone", phoneField.getText().toString());
			params.put("full_name", nameField.getText().toString());
			params.put("birthday", birthday);
			params.put("gender", genderCode);
			params.put("married", marriageCode);
			params.put("has_children", hasChildren);
			params.put("has_car", hasCar);
			params.put("address", cityField.getText().toString());
			

			RegistrationRequest request = new RegistrationRequest(params,
					new Response.Listener<Session>() {

						/**
						 * Метод, который обрабатывает успешный запрос на регистрацию
						 */
						@Override
						public void onResponse(Session response) {
							
							if (response != null) {
								
								// A response without a token does nothing: no login, no navigation
								// and no message.
								if (response.getToken() != null) {
									SessionManager.login(response.getToken());
									SessionManager.setDiscountMyId(response.getBarcode());
									SessionManager.setNotification(true);
									Intent intent = new Intent();
						    		intent.setClass(RegistrationActivity.this, StartScreenActivity.class);
						    		// CLEAR_TOP together with NEW_TASK starts the start screen and
						    		// clears the activities above it in the stack.
						    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						    		startActivity(intent);
						    		
						    		showShortToast(R.string.welcome);
								}
								
								
							}
							
						}
					}, new Response.ErrorListener() {

						/**
						 * Метод, который обрабатывает ошибку при регистрации
						 */
						@Override
						public void onErrorResponse(VolleyError error) {
							// No networkResponse means no reply arrived, so the network dialog is
							// shown; the checks below still run.
							if(error.networkResponse == null){
								showNetworkErrorDialog();
							}	
							
							// Server errors are read from the shared static
							// ApiHelper.errorMessage, not from the VolleyError. Each text is
							// matched exactly against three English messages, and any other text
							// shows no inline label.
							if (ApiHelper.errorMessage.getErrors() != null) {
								
								for (String errorText: ApiHelper.errorMessage.getErrors()) {
									
									if (errorText.equals("This email address has already been taken.")) {
										emailNotAvailableView.setVisibility(View.VISIBLE);								
									}
									
									if (errorText.equals("Password should contain at least 6 characters.")) {
										shortPasswordView.setVisibility(View.VISIBLE);								
									}
									
									if (errorText.equals("Email is not a valid email address.")) {
										incorrectEmailView.setVisibility(View.VISIBLE);								
									}
								}
								
							}
							
							// The general message, when present, is toasted in addition to any
							// inline labels.
							if (ApiHelper.errorMessage.getMessage() != null) {
								showShortToast(ApiHelper.errorMessage.getMessage());
																
							}
						}
					});
			ApiHelper.addToRequestQueue(request);
		} else {
			// With either required field empty, only a toast appears: nothing is sent and the
			// inline labels keep their previous state.
			showShortToast(R.string.field_empty);
		}
		
	}
	
	
}
