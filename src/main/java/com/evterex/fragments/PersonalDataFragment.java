/*
 * Shows and edits the profile of the user whose token SessionManager holds. onViewCreated binds
 * the form, wires its listeners and calls loadPersonalData, whose reply fills the widgets and the
 * fields mMarried, mGender and mBirthDay. Gender, married and birthday take no typing: a list
 * dialog sets the first two, and DatePickerFragment sets the date, which it leaves in its static
 * selectedDate. savePersonalData turns the form and those fields into a parameter map and sends
 * it, showing the progress overlay until the reply. Both requests report failures through the
 * shared ApiHelper.errorMessage.
 */
package com.evterex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.EvterexApplication;
import com.evterex.R;
import com.evterex.SessionManager;
import com.evterex.object.PersonalData;
import com.evterex.rest.GetPersonalDataRequest;
import com.evterex.rest.UpdatePersonalDataRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.ConvertTime;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Description: this class handles the interaction between the
 *              different requests to update the personal data
 *              of the authenticated user
 */

public class PersonalDataFragment extends BaseFragment {
    /**
     * Made visible only once a load reply with personal data arrives; progressLayout is the
     * overlay shown while a request runs.
     */
    private LinearLayout personalDataLayout;
    private RelativeLayout progressLayout;
    private EditText editTextName;
    private EditText editTextPhone;
    private EditText editTextBirthday;
    private EditText editTextGender;
    private EditText editTextMarried;
    private EditText editTextCity;
    private CheckBox checkBoxChildren;
    private CheckBox checkBoxCar;
    /**
     * Married code sent on save, set to "0" or "1" from the loaded data or to the picked dialog
     * index; null until one of those runs.
     */
    private String mMarried;
    /**
     * Birthday string as the server returned it; it seeds the date picker and is sent on save
     * unless DatePickerFragment.selectedDate holds a later pick.
     */
    private String mBirthDay;
    /**
     * Gender code sent on save: "2" is shown as R.string.man and "1" as R.string.woman. It stays
     * empty when the loaded gender is neither code and nothing is picked.
     */
    private String mGender = "";

    public PersonalDataFragment () {
        super (R.layout.fragment_peronal_data);
    }

    @Override
    public void onViewCreated (View v, Bundle savedInstanceState) {
        super.onViewCreated (v, savedInstanceState);

        // A screen-view hit is sent only when analytics is enabled and the application returns a
        // tracker.
        if (EvterexApplication.analyticsEnabled) {
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker tracker = application.getTracker();

            if (tracker != null) {
                String screenName = getResources().getString(R.string.personal_information_screen);
                tracker.setScreenName(screenName);

                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }

        }

        ImageView imageBackButton = (ImageView) v.findViewById(R.id.imageBackButtonSeller);
        Button buttonSave = (Button) v.findViewById(R.id.buttonSavePersonalData);
        personalDataLayout = (LinearLayout) v.findViewById(R.id.layoutPersonalData);
        editTextName = (EditText) v.findViewById(R.id.editTextNamePersonalData);
        editTextPhone = (EditText) v.findViewById(R.id.editTextPhonePersonalData);
        editTextBirthday = (EditText) v.findViewById(R.id.editTextCalendarPersonalData);
        editTextCity = (EditText) v.findViewById(R.id.editTextCityPersonalData);
        editTextGender = (EditText) v.findViewById(R.id.editTextGenderPersonalData);
        editTextMarried = (EditText) v.findViewById(R.id.editTextMarriedPersonalData);
        checkBoxCar = (CheckBox) v.findViewById(R.id.checkBoxAutoPersonalData);
        checkBoxChildren = (CheckBox) v.findViewById(R.id.checkBoxChildrenPersonalData);
        progressLayout = (RelativeLayout) v.findViewById(R.id.layoutProgressBarPersonalData);

        // Called after every findViewById above, because the reply callback writes straight into
        // these widgets.
        loadPersonalData();

        // Focus listeners switch a field to the active text colour. loadPersonalData sets the
        // normal colour, so a field looks active once the user has touched it.
        editTextName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editTextName.setTextColor(ContextCompat.getColor(getContext(),
                            R.color.text_personal_data_active));
                }
            }
        });

        editTextPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editTextPhone.setTextColor(ContextCompat.getColor(getContext(),
                            R.color.text_personal_data_active));
                }
            }
        });

        editTextBirthday.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editTextBirthday.setTextColor(ContextCompat.getColor(getContext(),
                            R.color.text_personal_data_active));
                }
            }
        });

        editTextCity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editTextCity.setTextColor(ContextCompat.getColor(getContext(),
                            R.color.text_personal_data_active));
                }
            }
        });

        // TYPE_NULL keeps the soft keyboard closed, so the value can only come from the dialog.
        // Both listeners open it: the first tap on an unfocused field gives focus without a click,
        // and later taps while it keeps focus give clicks.
        editTextGender.setInputType(InputType.TYPE_NULL);
        editTextGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGenderDialog();
                editTextGender.setTextColor(ContextCompat.getColor(getContext(),
                        R.color.text_personal_data_active));
            }
        });

        editTextGender.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showGenderDialog();
                    editTextGender.setTextColor(ContextCompat.getColor(getContext(),
                            R.color.text_personal_data_active));
                }
            }
        });

        editTextMarried.setInputType(InputType.TYPE_NULL);
        editTextMarried.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMarriedDialog();
                editTextMarried.setTextColor(ContextCompat.getColor(getContext(),
                        R.color.text_personal_data_active));
            }
        });

        editTextMarried.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showMarriedDialog();
                    editTextMarried.setTextColor(ContextCompat.getColor(getContext(),
                            R.color.text_personal_data_active));
                }
            }
        });

        // Same pattern as gender, but the picker is a DatePickerFragment added under the tag
        // "datePiker". It is seeded with the current mBirthDay, which is still null if the load
        // reply has not arrived.
        editTextBirthday.setInputType(InputType.TYPE_NULL);
        editTextBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment newFragment = DatePickerFragment.newInstance(mBirthDay);
                getFragmentManager().
                        beginTransaction().
                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).
                        add(newFragment, "datePiker").
                        commit();
                editTextBirthday.setTextColor(ContextCompat.getColor(getContext(),
                        R.color.text_personal_data_active));
            }
        });

        editTextBirthday.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    DatePickerFragment newFragment = DatePickerFragment.newInstance(mBirthDay);
                    getFragmentManager().
                            beginTransaction().
                            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).
                            add(newFragment, "datePiker").
                            commit();
                    editTextBirthday.setTextColor(ContextCompat.getColor(getContext(),
                            R.color.text_personal_data_active));
                }
            }
        });

        imageBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                getActivity().onBackPressed();
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePersonalData();
            }
        });
    }

    /**
     * DatePickerFragment.selectedDate is static and outlives this fragment. Resetting it to 0
     * stops a date picked on an earlier visit from replacing the loaded birthday on a later save,
     * since savePersonalData only uses values above 1.
     */
    @Override
    public void onDestroy () {
        super.onDestroy();
        DatePickerFragment.selectedDate = 0L;
    }

    private void loadPersonalData () {
        // The session token goes with the request, and the Session reply carries the PersonalData
        // used below.
        GetPersonalDataRequest request = new GetPersonalDataRequest(SessionManager.getToken(),
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        // A null reply, or one without personal data, changes nothing, so the
                        // overlay stays up and the form stays hidden.
                        if (response != null && response.getPersonalData() != null) {
                            PersonalData personalData = response.getPersonalData();
                            progressLayout.setVisibility(View.GONE);
                            personalDataLayout.setVisibility(View.VISIBLE);
                            editTextName.setText(personalData.getFullName());
                            editTextName.setTextColor(ContextCompat.getColor(getContext(),
                                    R.color.text_personal_data));
                            editTextPhone.setText(personalData.getPhone());
                            editTextPhone.setTextColor(ContextCompat.getColor(getContext(),
                                    R.color.text_personal_data));
                            editTextCity.setText(personalData.getAddress());
                            editTextCity.setTextColor(ContextCompat.getColor(getContext(),
                                    R.color.text_personal_data));

                            // Only codes 2 and 1 are mapped. Any other value leaves the gender box
                            // and mGender as they were, so mGender is still "" on save.
                            if (personalData.getGender() == 2) {
                                editTextGender.setText(R.string.man);
                                editTextGender.setTextColor(ContextCompat.getColor(getContext(),
                                        R.color.text_personal_data));
                                mGender = "2";
                            }

                            if (personalData.getGender() == 1) {
                                editTextGender.setText(R.string.woman);
                                editTextGender.setTextColor(ContextCompat.getColor(getContext(),
                                        R.color.text_personal_data));
                                mGender = "1";
                            }

                            // Any value other than 0 is shown as married and normalised to "1";
                            // for example 3 is sent back as "1" on the next save.
                            if (personalData.getMarried() == 0) {
                                editTextMarried.setText(R.string.married_false);
                                editTextMarried.setTextColor(ContextCompat.getColor(getContext(),
                                        R.color.text_personal_data));
                                mMarried = "0";
                            } else {
                                editTextMarried.setText(R.string.married_true);
                                editTextMarried.setTextColor(ContextCompat.getColor(getContext(),
                                        R.color.text_personal_data));
                                mMarried = "1";
                            }

                            // As with married, any nonzero value checks the box, and
                            // savePersonalData then sends "1".
                            if (personalData.getHasCar() == 0) {
                                checkBoxCar.setChecked(false);
                            } else {
                                checkBoxCar.setChecked(true);
                            }

                            if (personalData.getHasChildren() == 0) {
                                checkBoxChildren.setChecked(false);
                            } else {
                                checkBoxChildren.setChecked(true);
                            }

                            // The edit text shows only the formatted date, while mBirthDay keeps
                            // the raw string so the picker and the save use the server's form.
                            String date = ConvertTime.formatDate(personalData.getBirthday());
                            editTextBirthday.setText(date);
                            editTextBirthday.setTextColor(ContextCompat.getColor(getContext(),
                                    R.color.text_personal_data));
                            mBirthDay = personalData.getBirthday();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A missing networkResponse means no HTTP reply came back, so the network
                        // error is shown. The check below can still add a toast as well.
                        if (error.networkResponse == null) {
                            showNetworkError();
                        }

                        // The text comes from static state in ApiHelper, not from the VolleyError,
                        // and a toast appears only when that message is non-null.
                        if (ApiHelper.errorMessage.getMessage() != null) {
                            String errorText = ApiHelper.errorMessage.getMessage();
                            showToast(errorText);
                        }
                    }
                });

        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    private void showMarriedDialog () {
        final String[] items = getResources().getStringArray(R.array.marriage);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, items);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                editTextMarried.setText(items[which]);
                // The item index is the code itself: index 0 is sent as "0" and index 1 as "1",
                // the same codes loadPersonalData reads. R.array.marriage must list its items in
                // that code order for a reload to show the same text.
                mMarried = String.valueOf(which);
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showGenderDialog () {
        final String[] items = getResources().getStringArray(R.array.gender);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, items);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                editTextGender.setText(items[which]);

                // Index 0 maps to code "2", shown on load as R.string.man, and every other index
                // maps to "1". A third array item would also be saved as "1".
                if (String.valueOf(which).equals("0")) {
                    mGender = "2";
                } else {
                    mGender = "1";
                }

                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Reads the form into string parameters and sends them. The check boxes become "1" or "0", and
     * the three dialog-backed values come from the fields rather than the edit texts.
     */
    private void savePersonalData () {
        String children;
        String auto;

        if (checkBoxChildren.isChecked()) {
            children = "1";
        } else {
            children = "0";
        }

        if (checkBoxCar.isChecked()) {
            auto = "1";
        } else {
            auto = "0";
        }

        // Shown before sending; both callbacks below hide it again.
        progressLayout.setVisibility(View.VISIBLE);

        // A picked date replaces the loaded birthday as its decimal string, so 655776000000
        // becomes "655776000000". The value 0 left by onDestroy means no pick.
        if (DatePickerFragment.selectedDate > 1L) {
            mBirthDay = String.valueOf (DatePickerFragment.selectedDate);
        }

        Map<String, String> params = new HashMap<>();
        params.put("full_name", editTextName.getText().toString());
        params.put("phone", editTextPhone.getText().toString());
        params.put("address", editTextCity.getText().toString());
        // If the load never succeeded and no date was picked, mBirthDay and mMarried are still
        // null and go into the map as null values, while mGender goes as "".
        params.put("birthday", mBirthDay);
        params.put("gender", mGender);
        params.put("married", mMarried);
        params.put("has_children", children);
        params.put("has_car", auto);

        UpdatePersonalDataRequest request = new UpdatePersonalDataRequest(SessionManager.getToken(),
                params, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                // The progress overlay is hidden on any reply; only status 200 is reported as saved.
                progressLayout.setVisibility(View.GONE);
                if (response != null && response.getStatusCode() == 200) {
                    showToast(R.string.data_save);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hidden first, so the overlay clears even when neither message below is shown.
                progressLayout.setVisibility(View.GONE);
                if (error.networkResponse == null) {
                    showNetworkError();
                }

                if (ApiHelper.errorMessage.getMessage() != null) {
                    String errorText = ApiHelper.errorMessage.getMessage();
                    showToast(errorText);
                }
            }
        });

        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }
}
