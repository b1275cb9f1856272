/*
 * Shows one discount from the arguments: store name, percent, address, and its barcode as spaced
 * characters plus an EAN-13 image. If the discount's new status is "1", requestDiscountDetail
 * calls the server; on success it marks the discount read locally and posts UpdateNewDiscount
 * events on the bus. Tapping the discount layout opens StoreDetailFragment for the discount's
 * store. The title bar is made visible with the discount caption in the seller text color.
 */
package com.evterex.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.EvterexApplication;
import com.evterex.R;
import com.evterex.SessionManager;
import com.evterex.object.Discount;
import com.evterex.rest.GetDiscountDetailRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;
import com.evterex.utils.GenerateBarcode;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

/**
 * Fragment of detail coupon.
 */
public class DiscountDetailFragment extends BaseFragment{

    /**
     * Read from the arguments in onViewCreated. Both the layout click handler and
     * requestDiscountDetail use it.
     */
    private Discount discount;

    public DiscountDetailFragment() {
        super(R.layout.fragment_discount_detail);
    }

    public static DiscountDetailFragment newInstance(Discount discount) {

        Bundle args = new Bundle();
        args.putSerializable("discount", discount);

        DiscountDetailFragment fragment = new DiscountDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Analytics tracking
        if (EvterexApplication.analyticsEnabled) {
            // Tracker
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker mTracker = application.getTracker();
            if (mTracker != null) {
                mTracker.setScreenName(getResources().getString(R.string.detail_discount_screen));
                mTracker.send(
                        new HitBuilders.ScreenViewBuilder().build());
            }
        }
        final ImageView buttonBackBuyer = (ImageView) v.findViewById(R.id.imageBackButtonBuyer);
        final TextView titleText = (TextView) v.findViewById(R.id.textBarSettings);
        final TextView nameStoreText = (TextView) v.findViewById(R.id.nameStoreDiscountDetail);
        final TextView percentDetailDiscountText = (TextView) v.findViewById(R.id.percentDiscountDetail);
        final TextView addressText = (TextView) v.findViewById(R.id.addressDiscountDetail);
        final TextView barcodeText = (TextView) v.findViewById(R.id.textBarcodeDetail);
        final ImageView barcodeDetailImage = (ImageView) v.findViewById(R.id.imageBarcodeDetail);
        final RelativeLayout discountDetailLayout = (RelativeLayout) v.findViewById(R.id.layoutDiscountDetail);

        // Get discount from the arguments
        Bundle args = getArguments();
        if (args != null) {
            discount = (Discount) args.getSerializable("discount");
            if (discount != null) {
                nameStoreText.setText(discount.getStoreName());
                percentDetailDiscountText.setText(discount.getPercent());
                addressText.setText(discount.getAddress());
                String barcode;
                if ((barcode = discount.getBarcode()) != null) {
                    // The lookahead matches every character that has another after it, so a space
                    // follows each character except the last. For example, "1234" becomes "1 2 3
                    // 4".
                    barcodeText.setText(barcode.replaceAll(".(?=.)", "$0 "));
                    try {
                        // Encodes the barcode as EAN_13 at 600 by 300. If encoding throws
                        // WriterException, the stack trace is printed and the image is left
                        // unchanged, while the spaced text is still shown.
                        barcodeDetailImage.setImageBitmap(GenerateBarcode.encodeAsBitmap(barcode, BarcodeFormat.EAN_13, 600, 300));
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }
                }
                // Only a status of exactly "1" triggers the server request; any other value skips
                // it.
                if (discount.getNewStatus().equals("1"))
                    requestDiscountDetail();
            }
        }
        buttonBackBuyer.setImageResource(R.drawable.button_back);
        buttonBackBuyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        discountDetailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the discount read in onViewCreated. That field stays null if the arguments
                // held no discount.
                addFragment(StoreDetailFragment.newInstance(discount.getStoreId()));
            }
        });
        // Makes the title bar visible and sets its color and caption for this screen.
        titleText.setVisibility(View.VISIBLE);
        titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_button_mode_seller));
        titleText.setText(R.string.discount);
    }

    /**
     * Request to a server about info about select coupon.
     * After clicking on the coupon we make request for get genera info and mark coupon as not new.
     */
    private void requestDiscountDetail() {
        // Request to update coupon
        final GetDiscountDetailRequest request = new GetDiscountDetailRequest(SessionManager.getToken(), discount.getId(), new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                // Only status 200 counts as success; any other status changes nothing.
                if (response != null && response.getStatusCode() == 200) {
                    // Mark discount as read
                    discount.setNewStatus("");
                    // On success, one UpdateNewDiscount(true) is always posted. A second identical
                    // one follows when SessionManager.getNotification() is true, so subscribers
                    // receive one or two events.
                    BusHelper.bus.post(new BusHelper.UpdateNewDiscount(true));
                    if (SessionManager.getNotification())
                        BusHelper.bus.post(new BusHelper.UpdateNewDiscount(true));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reports a network error when no HTTP reply came, then shows the shared
                // ApiHelper.errorMessage text and each of its errors as toasts. On failure, the
                // discount keeps its new status.
                if (error.networkResponse == null)
                    showNetworkError();
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String message = ApiHelper.errorMessage.getMessage();
                    showToast(message);
                }
                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String message : ApiHelper.errorMessage.getErrors()) {
                        showToast(message);
                    }
                }
            }
        });
        // Tagged before queueing, the same way as in loadPersonalData.
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }
}
