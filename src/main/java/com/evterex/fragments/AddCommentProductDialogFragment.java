/*
 * Lets the user rate a product and write a review in a dialog, then sends both to the server.
 * newInstance stores the ProductDetail in the arguments bundle. onCreateView reads it back,
 * prefills the rating bar and text from any earlier rating and review, and wires up the save and
 * close buttons. Save needs a rating above zero; it writes the values into the product and hands
 * it to submitComment, which queues a request carrying the session token. The dialog then closes
 * without waiting, and the answer arrives later through the callbacks: a 201 posts bus events so
 * comment lists and product detail refresh, and a failure shows an alert and/or a toast.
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
import com.evterex.object.ProductDetail;
import com.evterex.rest.SetMyCommentProductRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;
import com.evterex.utils.Logs;

import java.util.HashMap;
import java.util.Map;

public class AddCommentProductDialogFragment extends DialogFragment {
    /**
     * Read from the arguments in onCreateView; the save button writes the new rating and review
     * into this same object before sending it.
     */
    private ProductDetail product;
    /**
     * The application context outlives the dialog, so the toasts shown from the request callbacks
     * still have a context after the dialog has closed.
     */
    private Context context;

    /**
     * Arguments are kept by the fragment manager when it recreates the fragment, which constructor
     * parameters would not be. The key must match the one read in onCreateView.
     */
    public static AddCommentProductDialogFragment newInstance(ProductDetail productDetail) {
        Bundle params = new Bundle();
        params.putSerializable("product_detail", productDetail);

        AddCommentProductDialogFragment addCommentFragment = new AddCommentProductDialogFragment();
        addCommentFragment.setArguments(params);
        return addCommentFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        context = getActivity().getApplicationContext();
        
        // Requested before the content is set, as the window requires.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.fragment_add_comment_dialog, container, false);

        final ImageButton closeComment = (ImageButton) view.findViewById(R.id.closeComment);
        final ImageButton saveComment = (ImageButton) view.findViewById(R.id.saveComment);
        final RatingBar myRating = (RatingBar) view.findViewById(R.id.myRating);
        final EditText myComment = (EditText) view.findViewById(R.id.myComment);
        
        Bundle extras = getArguments();
        
        if(extras != null) {
            product = (ProductDetail) extras.getSerializable("product_detail");

            if(product != null){
                if(!product.getMyRating().equals("")) {
                    // The stored rating is text such as "4", which sets four stars; an empty
                    // string leaves the bar at its default.
                    myRating.setRating(Integer.parseInt(product.getMyRating()));
                }
                
                if(!product.getMyReview().equals("")){
                    myComment.setText(product.getMyReview());
                }
            }
        }

        saveComment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A rating of zero is not sent; the user gets a warning and the dialog stays open.
                if(myRating.getRating() > 0){
                    product.setMyReview(myComment.getText().toString());
                    // The cast drops any fraction, so a rating of 3.5 is stored and sent as "3".
                    product.setMyRating(String.valueOf((int)myRating.getRating()));
                    submitComment(product);
                    // The dialog closes as soon as the request is queued, so the callbacks below
                    // may run after the fragment is detached; that is why they check getActivity
                    // and getDialog for null.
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
    
    private void submitComment(ProductDetail product){
        if(product != null){
            Map<String, String> data = new HashMap<>();
            // The product id, rating and review go into the request under the item_id, rating and
            // description keys.
            data.put("item_id", product.getId());
            data.put("rating", product.getMyRating());
            data.put("description", product.getMyReview());

            SetMyCommentProductRequest request = new SetMyCommentProductRequest(
                    SessionManager.getToken(),
                    data,
                    new Response.Listener<Session>() {
                        @Override
                        public void onResponse(Session response) {
                            if (response != null) {
                                // Only status 201 counts as saved; any other status is ignored
                                // without a message.
                                if (response.getStatusCode() == 201) {
                                    Logs.debug("Set comment");
                                    BusHelper.bus.post(new BusHelper.UpdateCommentsProduct(true));
                                    // Two events are posted, so both the comment list and the
                                    // product detail can reload and show the new rating.
                                    BusHelper.bus.post(new BusHelper.UpdateProductDetail(true));
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // In Volley a null networkResponse means no HTTP answer came back, for example
                    // on a timeout or with no connection. No alert can be shown once the fragment
                    // has no activity.
                    if (error.networkResponse == null && getActivity() != null) {
                        new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getResources().getString(R.string.error_network))
                                .setContentText(getResources().getString(R.string.check_connection))
                                .show();
                    }

                    // The message comes from the static ApiHelper.errorMessage, not from this
                    // error object.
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
     * Volley can cancel every queued request that carries a given tag.
     */
    private void tagRequest(BaseRequest request) {
        request.setTag(getClass().getSimpleName()); // Tag the request
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
