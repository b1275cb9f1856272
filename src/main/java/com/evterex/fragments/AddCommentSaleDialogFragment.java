/*
 * Lets the user rate a sale and write a review in a dialog, then sends both to the server.
 * newInstance puts the Sale in the arguments bundle. onCreateView restores it, prefills any
 * earlier rating and review, and wires up the save and close buttons. Save accepts only a rating
 * above zero, copies the values into the sale and passes it to submitComment, which queues a
 * request with the session token. The dialog then closes at once, without waiting. When the answer
 * arrives, a 201 posts bus events that refresh sale comments and sale detail, and an error shows a
 * network alert and/or a toast.
 */
package com.evterex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.R;
import com.evterex.SessionManager;
import com.evterex.object.Sale;
import com.evterex.rest.SetMyCommentSaleRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;
import com.evterex.utils.Logs;

import java.util.HashMap;
import java.util.Map;

public class AddCommentSaleDialogFragment extends DialogFragment {
    /**
     * Restored from the arguments in onCreateView; the save button writes the new rating and
     * review into it before sending.
     */
    private Sale sale;
    /**
     * The application context outlives the dialog, so toasts from the request callbacks still have
     * a context after it closes.
     */
    private Context context;

    /**
     * The arguments bundle survives recreation of the fragment by the fragment manager. The key
     * must match the one read in onCreateView.
     */
    public static AddCommentSaleDialogFragment newInstance(Sale sale) {
        Bundle params = new Bundle();
        params.putSerializable("sale", sale);

        AddCommentSaleDialogFragment addCommentFragment = new AddCommentSaleDialogFragment();
        addCommentFragment.setArguments(params);
        return addCommentFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        context = getActivity().getApplicationContext();
        
        // Must be requested before the window gets its content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.fragment_add_comment_dialog, container, false);

        final ImageButton closeComment = (ImageButton) view.findViewById(R.id.closeComment);
        final ImageButton saveComment = (ImageButton) view.findViewById(R.id.saveComment);
        final RatingBar myRating = (RatingBar) view.findViewById(R.id.myRating);
        final EditText myComment = (EditText) view.findViewById(R.id.myComment);
        
        Bundle extras = getArguments();
        
        if(extras != null) {
            sale = (Sale) extras.getSerializable("sale");

            if(sale != null){
                if(!sale.getMyRating().equals("")) {
                    // The saved rating is text such as "5", which sets five stars; an empty string
                    // leaves the bar as it was.
                    myRating.setRating(Integer.parseInt(sale.getMyRating()));
                }
                
                if(!sale.getMyReview().equals("")){
                    myComment.setText(sale.getMyReview());
                }
            }
        }

        saveComment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A zero rating sends nothing; the user is warned and the dialog stays open.
                if(myRating.getRating() > 0){
                    sale.setMyReview(myComment.getText().toString());
                    // Casting to int drops any fraction, so 2.5 becomes "2".
                    sale.setMyRating(String.valueOf((int)myRating.getRating()));
                    submitComment(sale);
                    // The dialog closes as soon as the request is queued, so the callbacks below
                    // can run after the fragment is detached; hence their null checks on
                    // getActivity and getDialog.
                    getDialog().cancel();
                } else {
                    // Notify warning set rating
                    Toast toast = Toast.makeText(context, R.string.warning_set_rating, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
        
        closeComment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getDialog().cancel();
            }
        });

        return view;
    }
    
    private void submitComment(Sale sale){
        if(sale != null){
            Map<String, String> data = new HashMap<>();
            // The sale id goes under campaign_id, together with the rating and the review text.
            data.put("campaign_id", sale.getId());
            data.put("rating", sale.getMyRating());
            data.put("description", sale.getMyReview());

            SetMyCommentSaleRequest request = new SetMyCommentSaleRequest(
                    SessionManager.getToken(),
                    data,
                    new Response.Listener<Session>() {
                        @Override
                        public void onResponse(Session response) {
                            if (response != null) {
                                // Only 201 is treated as saved; other statuses pass silently.
                                if (response.getStatusCode() == 201) {
                                    Logs.debug("Set comment");
                                    BusHelper.bus.post(new BusHelper.UpdateCommentsSale(true));
                                    // The comments list and the sale detail each get an event, so
                                    // both can reload with the new rating.
                                    BusHelper.bus.post(new BusHelper.UpdateSaleDetail(true));
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A null networkResponse means Volley got no HTTP answer at all, as with a
                    // timeout or a lost connection; without an activity no alert is shown.
                    if (error.networkResponse == null && getActivity() != null) {
                        new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getResources().getString(R.string.error_network))
                                .setContentText(getResources().getString(R.string.check_connection))
                                .show();
                    }

                    // The message text is read from the static ApiHelper.errorMessage rather than
                    // from the error passed in.
                    if (ApiHelper.errorMessage.getMessage() != null) {
                        String message = ApiHelper.errorMessage.getMessage();

                        // Notify failed comment
                        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                        toast.show();

                        // Close dialog
                        if(getDialog() != null) {
                            getDialog().cancel();
                        }
                    }
                }
            });

            // The class simple name tags the request. It is not cancelled when the view is
            // destroyed: the dialog closes right after this, and the answer must still reach the bus.
            tagRequest(request);
            ApiHelper.addToRequestQueue(request);
        }
    }
    
    /**
     * Volley can cancel all queued requests that share a tag.
     */
    private void tagRequest(BaseRequest request) {
        request.setTag(getClass().getSimpleName()); // Tag the request
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
