/*
 * Collects the delivery contact details and sends an order built from the merged basket list and
 * the preformatted total received from DeliverOrderFragment. When the view is created with
 * arguments, loadPersonalData fetches the user's saved profile and prefills name, email, phone and
 * address. Confirm checks through ParentActivity helpers that name, phone and address are not
 * empty, then sendOrder posts the JSON from buildOrderJson. An accepted order pops the back stack
 * down to its first entry and shows a confirmation toast, while failures show network and server
 * messages.
 */
package com.evterex.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.ParentActivity;
import com.evterex.R;
import com.evterex.SessionManager;
import com.evterex.object.ObjectBasket;
import com.evterex.object.PersonalData;
import com.evterex.rest.GetPersonalDataRequest;
import com.evterex.rest.SendDataDeliverJSONRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;

/**
 * Fragment with confirmation for send order.
 * Here user can input address, name and phone.
 */
public class DeliverConfirmFragment extends BaseFragment{

    /**
     * Merged basket entries whose item ids and counts become the products array of the order.
     */
    private ArrayList<ObjectBasket> objectBaskets;
    private EditText nameField;
    private EditText emailField;
    private EditText phoneField;
    private EditText addressField;
    private EditText notesField;
    private RelativeLayout progressLayout;
    private LinearLayout layoutConfirm;
    /**
     * Total already formatted with two decimals by the caller. It is sent as a string and never
     * recomputed here.
     */
    private String sum;

    public DeliverConfirmFragment() {
        super(R.layout.fragment_deliver_confirm);
    }

    /**
     * The keys "deliver_confirm" and "sum" must match the ones read back in onViewCreated.
     */
    public static DeliverConfirmFragment newInstance(ArrayList<ObjectBasket> objectBaskets, String sum) {
        Bundle args = new Bundle();
        args.putSerializable("deliver_confirm", objectBaskets);
        args.putString("sum", sum);

        DeliverConfirmFragment fragment = new DeliverConfirmFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        final ImageView backButton = (ImageView) v.findViewById(R.id.backButton);
        final Button confirmButton = (Button) v.findViewById(R.id.buttonConfirm);

        layoutConfirm = (LinearLayout) v.findViewById(R.id.layoutDeliverConfirm);
        nameField = (EditText) v.findViewById(R.id.nameForDeliver);
        emailField = (EditText) v.findViewById(R.id.emailForDeliver);
        phoneField = (EditText) v.findViewById(R.id.phoneForDeliver);
        addressField = (EditText) v.findViewById(R.id.addressForDeliver);
        notesField = (EditText) v.findViewById(R.id.notesForDeliver);
        progressLayout = (RelativeLayout) v.findViewById(R.id.progressSendDeliver);

        // Get objects in basket from the arguments
        Bundle args = getArguments();
        // Loading runs only when arguments exist. Without them, the progress overlay is never
        // shown and layoutConfirm keeps its layout-defined visibility.
        if (args != null) {
            objectBaskets = (ArrayList<ObjectBasket>) args.getSerializable("deliver_confirm");
            sum = args.getString("sum");

            // Load user data
            loadPersonalData();
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard from the tapped view before leaving the screen.
                hideKeyboard(v);
                getActivity().onBackPressed();
            }
        });
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Sets the field's background to image_edit_text every time it gains focus. Phone
                // and address do the same below, while email and notes get no such listener.
                if (hasFocus)
                    nameField.setBackgroundResource(R.drawable.image_edit_text);
            }
        });
        phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    phoneField.setBackgroundResource(R.drawable.image_edit_text);
            }
        });
        addressField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    addressField.setBackgroundResource(R.drawable.image_edit_text);
            }
        });
        // Email and notes are not checked, so either may be sent as an empty string. The
        // ParentActivity casts require the hosting activity to be a ParentActivity; any other host
        // throws ClassCastException.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get text from fields
                ((ParentActivity)getActivity()).getFieldText(nameField);
                ((ParentActivity)getActivity()).getFieldText(phoneField);
                ((ParentActivity)getActivity()).getFieldText(addressField);
                // Check field on empty
                if (((ParentActivity)getActivity()).isFieldEmpty(nameField)
                        || ((ParentActivity)getActivity()).isFieldEmpty(phoneField)
                        || ((ParentActivity)getActivity()).isFieldEmpty(addressField))
                    showToast(R.string.field_empty);
                else {
                    sendOrder();
                }
            }
        });
    }

    /**
     * Request to a server to get personal user data.
     * Errors are shown as messages. A progressbar is shown while waiting for the response.
     */
    private void loadPersonalData() {
        // The progress overlay is hidden and the form shown whenever the request ends. The fields
        // are filled only when the response carries personal data; otherwise they stay empty for
        // the user to fill in.
        progressLayout.setVisibility(View.VISIBLE);
        // Request to a server to get personal user data
        final GetPersonalDataRequest request = new GetPersonalDataRequest(SessionManager.getToken(), new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                progressLayout.setVisibility(View.GONE);
                layoutConfirm.setVisibility(View.VISIBLE);
                // A null response or null personal data leaves whatever the fields already hold.
                if (response != null && response.getPersonalData() != null) {
                    PersonalData personalData = response.getPersonalData();
                    nameField.setText(personalData.getFullName());
                    emailField.setText(personalData.getEmail());
                    phoneField.setText(personalData.getPhone());
                    addressField.setText(personalData.getAddress());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressLayout.setVisibility(View.GONE);
                layoutConfirm.setVisibility(View.VISIBLE);
                // A null networkResponse means no HTTP reply arrived, so a generic network error
                // is shown. The server message is read from the shared ApiHelper.errorMessage, not
                // from this error object.
                if (error.networkResponse == null)
                    showNetworkError();
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String message = ApiHelper.errorMessage.getMessage();
                    showToast(message);
                }
            }
        });
        // Tagged through addRequestTag before queueing. sendOrder queues its request without this
        // call.
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Send user order to a server.
     */
    private void sendOrder() {
        // The overlay stays up until one of the two callbacks below hides it.
        progressLayout.setVisibility(View.VISIBLE);
        // Request to a server to send the order
        SendDataDeliverJSONRequest request = new SendDataDeliverJSONRequest(SessionManager.getToken(), buildOrderJson().toString(), new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                // Only status 201 counts as an accepted order. Any other status produces no
                // feedback here beyond hiding the progress overlay.
                progressLayout.setVisibility(View.GONE);
                if (response != null && response.getStatusCode() == 201) {
                    // When the fragment is detached or not visible, the back stack is left alone
                    // and only the toast is shown.
                    if (getActivity() != null && isVisible()) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        // popBackStack is asynchronous, so getBackStackEntryCount stays the same
                        // during the loop and count minus one pops are queued. Example: four
                        // entries give pops for i = 1, 2, 3, leaving only the first entry.
                        for (int i = 1; i < fm.getBackStackEntryCount(); i++) {
                            fm.popBackStack();
                        }
                        showToast(R.string.order_deliver_taken);
                    }
                    else
                        showToast(R.string.order_deliver_taken);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress overlay is hidden on any failure, so the user can retry.
                progressLayout.setVisibility(View.GONE);
                if (error.networkResponse == null)
                    showNetworkError();
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String message = ApiHelper.errorMessage.getMessage();
                    showToast(message);
                }
                // Besides the single message, each entry of the shared errors list is shown as its
                // own toast.
                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String message : ApiHelper.errorMessage.getErrors()) {
                        showToast(message);
                    }
                }
            }
        });
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Build json data for send to server.
     *
     * @return order json
     */
    private ObjectNode buildOrderJson() {
        // Builds {"data_deliver": {name, email, phone, address, notes, sum, products: [{id,
        // count}, ...]}} from the current field text. It must therefore run after the fields have
        // been filled and validated.
        JsonNodeFactory factory = JsonNodeFactory.instance;
        ObjectNode root = factory.objectNode();
        ObjectNode data = factory.objectNode();
        ArrayNode dataArray = new ArrayNode(factory);
        data.put("name", nameField.getText().toString());
        data.put("email", emailField.getText().toString());
        data.put("phone", phoneField.getText().toString());
        data.put("address", addressField.getText().toString());
        data.put("notes", notesField.getText().toString());
        data.put("sum", sum);
        // Adds one product object per merged entry, in list order. Its count is the string set
        // upstream, for example "2" for an id ticked twice.
        for (ObjectBasket objectBasket : objectBaskets) {
            ObjectNode product = factory.objectNode();
            product.put("id", objectBasket.getItemId());
            product.put("count", objectBasket.getCount());
            dataArray.add(product);
        }
        data.set("products", dataArray);
        root.set("data_deliver", data);
        return root;
    }
}
