/*
 * Shows the details of one sale, fetched from the server by the id given in the fragment
 * arguments. When the view is created, the fragment reports a screen view if analytics is on,
 * subscribes to the event bus and binds its views. If an id is present, it then queues a history
 * request and a detail request. The detail response fills the shared `sale` field and the views,
 * and may start a request that clears the sale's new flag and tells other screens to refresh. The
 * click handlers, the basket request and the rating update handler all read `sale`, and bus
 * registration lasts from view creation until the view is destroyed.
 */
package com.evterex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.EvterexApplication;
import com.evterex.R;
import com.evterex.SalePhotoDetailActivity;
import com.evterex.SessionManager;
import com.evterex.object.Sale;
import com.evterex.rest.AddHistorySaleRequest;
import com.evterex.rest.AddObjectBasketRequest;
import com.evterex.rest.GetSaleDetailRequest;
import com.evterex.rest.ResetIsNewSaleRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;
import com.evterex.utils.ConvertTime;
import com.evterex.utils.Logs;
import com.evterex.utils.ReceiveLocation;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SaleDetailFragment extends BaseFragment {

    private ImageView photo;
    private TextView title, price, date, storeTitle, storeDistance, description, reviewsCountText, reviewsCounter, ratingText;
    private RatingBar ratingBar;
    private RelativeLayout actionBarSeller, actionLayout;
    /**
     * The sale from the last successful detail response; it is assigned only in that response
     * handler, and the click handlers, the basket request and rating updates all read it.
     */
    private Sale sale;
    private ProgressBar progressBar;
    private NestedScrollView saleDetailLayout;

    public SaleDetailFragment() {
        // The layout resource is passed to the base class constructor, which does the inflating
        // for every fragment in this group.
        super(R.layout.fragment_sale_detail);
    }

    /**
     * The id is stored under the key "id", and onViewCreated reads it back from there to drive
     * both requests.
     */
    public static SaleDetailFragment newInstance(String idSale){
        Bundle params = new Bundle();
        params.putString("id", idSale);
        SaleDetailFragment fragment = new SaleDetailFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A screen view is sent only when the application-wide analytics flag is set and the
        // application returns a tracker; otherwise nothing is reported.
        if (EvterexApplication.analyticsEnabled) {
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker mTracker = application.getTracker();

            if (null != mTracker) {
                mTracker.setScreenName(getResources().getString(R.string.detail_marketing_campaign_screen));
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        // Registration here is paired with unregistration in onDestroyView, so updateSaleRating
        // receives rating events only while the view exists.
        BusHelper.bus.register(this);

        ImageView buttonAddBasket = view.findViewById(R.id.buttonAddBasket);
        ImageView buttonBackBuyer = view.findViewById(R.id.imageBackButtonBuyer);

        RelativeLayout layoutRatingBar = view.findViewById(R.id.layoutRatingBar);
        actionBarSeller = view.findViewById(R.id.action_bar_seller);
        photo = view.findViewById(R.id.photoSale);
        title = view.findViewById(R.id.titleSaleDetail);
        price = view.findViewById(R.id.priceSaleDetail);
        date = view.findViewById(R.id.dateSaleDetail);
        storeTitle = view.findViewById(R.id.titleStoreInSale);
        storeDistance = view.findViewById(R.id.storeDistance);
        description = view.findViewById(R.id.descriptionSale);
        RelativeLayout layoutGoStoreMap = view.findViewById(R.id.layoutGoStoreMap);
        LinearLayout layoutReviewsSales = view.findViewById(R.id.layoutReviewsSales);
        reviewsCountText = view.findViewById(R.id.reviewsCount);
        reviewsCounter = view.findViewById(R.id.countReviews);
        ratingText = view.findViewById(R.id.textRatingBar);
        ratingBar = view.findViewById(R.id.ratingBar);
        progressBar = view.findViewById(R.id.progressBarSale);
        actionLayout = view.findViewById(R.id.layoutAction);
        saleDetailLayout = view.findViewById(R.id.layoutSaleDetail);

        // With no arguments or no "id" entry, no request is made and the views keep the state the
        // layout gives them.
        Bundle extras = getArguments();
        if (extras != null) {
            String idSale = extras.getString("id");

            if (idSale != null) {
                // The history request is queued before the detail request, but the two are
                // independent, so their responses may arrive in either order.
                addSaleToHistory(idSale);
                loadSaleDetail(idSale);
            }
        }

        layoutGoStoreMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store screen for the shop that runs this sale, using the shop id from
                // the loaded sale.
                addFragment(StoreDetailFragment.newInstance(sale.getShopId()));
            }
        });

        photo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty image URL means there is nothing to enlarge, so the tap is ignored;
                // otherwise the URL goes to the photo activity under the extra "url_photo".
                if (!"".equals(sale.getImageUrl())){
                    Intent intent = new Intent(getActivity(), SalePhotoDetailActivity.class);
                    intent.putExtra("url_photo", sale.getImageUrl());
                    startActivity(intent);
                }
            }
        });

        buttonAddBasket.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A guest gets a login prompt built from two string resources instead of the
                // basket request, so only logged-in users ever reach addSaleToBasket.
                if (!SessionManager.isLoggedIn()) {
                    showLoginPrompt(getContext().getResources().getString(R.string.add_sale), getContext().getResources().getString(R.string.basket_register_sale));
                }
                else {
                    addSaleToBasket();
                }
            }
        });

        layoutReviewsSales.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole sale object is passed on, not just its id, so the reviews screen
                // starts with the data this fragment already holds.
                addFragment(ReviewsSaleFragment.newInstance(sale));
            }
        });

        // The rating block is made visible unconditionally on this screen.
        layoutRatingBar.setVisibility(View.VISIBLE);

        buttonBackBuyer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The back arrow reuses the activity's own back handling, which pops this fragment
                // the same way the system back key does.
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Sends the token, the sale id and, when a location is known, "lat" and "lng" as the decimal
     * strings of the current position. The server can then return a distance for the sale. A 200
     * response that carries a sale swaps the progress bar for the content and fills every view
     * from that sale.
     */
    public void loadSaleDetail(String id) {
        Map<String, String> params = new HashMap<>();
        LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
        if (myPosition != null) {
            params.put("lat", String.valueOf(myPosition.latitude));
            params.put("lng", String.valueOf(myPosition.longitude));
        }

        GetSaleDetailRequest serviceRequest = new GetSaleDetailRequest(SessionManager.getToken(), id, params, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                // A null response, a status other than 200 or a missing sale changes nothing, so
                // the progress bar stays on screen and the content stays hidden.
                if (response != null && response.getStatusCode() == 200) {
                    if (response.getSale() != null) {
                        progressBar.setVisibility(View.GONE);

                        actionLayout.setVisibility(View.VISIBLE);
                        saleDetailLayout.setVisibility(View.VISIBLE);

                        sale = response.getSale();
                        
                        // A non-empty new flag means the server still marks this sale as new, so
                        // the reset request is sent once the sale has been viewed.
                        if (!sale.getNewFlag().equals("")) {
                            resetSaleIsNew(sale.getId());
                        }

                        // With an image, Picasso loads it and shows photo_cover both while loading
                        // and on failure. Without one, the cover drawable is set directly and the
                        // action bar background becomes transparent instead of the shadow.
                        if (!"".equals(sale.getImageUrl())) {
                            actionBarSeller.setBackgroundResource(R.drawable.photo_shadow);

                            Picasso.with(getContext())
                                    .load(sale.getImageUrl())
                                    .placeholder(R.drawable.photo_cover)
                                    .error(R.drawable.photo_cover)
                                    .into(photo);
                        }
                        else {
                            photo.setImageResource(R.drawable.photo_cover);
                            actionBarSeller.setBackgroundResource(R.color.transparent);
                        }

                        title.setText(sale.getTitle());

                        if (!"".equals(sale.getPrice())) {
                            // The currency text from resources is appended directly to the price,
                            // so "250" becomes "250" followed by that string with no space added
                            // by this code. An empty price hides the price view.
                            String priceString = sale.getPrice() + getContext().getResources().getString(R.string.money);
                            price.setText(priceString);
                        } else {
                            price.setVisibility(View.GONE);
                        }

                        description.setText(sale.getDescription());

                        storeTitle.setText(sale.getShopTitle());

                        if (!"".equals(sale.getDistance())) {
                            // The distance string is parsed and printed with two decimals in the
                            // device locale, so "1.5" becomes "1.50", or "1,50" in a comma-decimal
                            // locale, followed by the distance unit string. An empty distance
                            // leaves the view untouched.
                            double distance = Double.valueOf(sale.getDistance());
                            String distanceText = String.format(Locale.getDefault(), "%.2f", distance) + getContext().getResources().getString(R.string.distance);
                            storeDistance.setText(distanceText);
                        }

                        // Both ends of the date range go through ConvertTime.formatDate and are
                        // joined with " - ".
                        String dateText = ConvertTime.formatDate(sale.getDateFrom()) + " - " + ConvertTime.formatDate(sale.getDateTo());
                        date.setText(dateText);

                        // The rating text is set even when empty, but the bar is only moved when
                        // the rating string is non-empty, so an empty rating leaves the bar at its
                        // layout value.
                        ratingText.setText(sale.getAvgRating());

                        if (!"".equals(sale.getAvgRating())) {
                            ratingBar.setRating(Float.parseFloat(sale.getAvgRating()));
                        }

                        if (!sale.getReviewsCount().equals("")) {
                            String reviewsText = "(" + sale.getReviewsCount() + ")";
                            reviewsCountText.setText(reviewsText);

                            // The bracketed text always shows the full count, while the counter
                            // badge is capped: "150" shows "(150)" and "99+", and "42" shows
                            // "(42)" and "42".
                            if (Integer.parseInt(sale.getReviewsCount()) > 99)
                                reviewsCounter.setText("99+");
                            else
                                reviewsCounter.setText(sale.getReviewsCount());
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A missing network response means the request never got an HTTP reply, so the
                // generic network error is shown. Any message and error list held in the shared
                // ApiHelper.errorMessage are then shown as toasts, one per entry.
                if (error.networkResponse == null)
                    showNetworkError();

                if (ApiHelper.errorMessage.getMessage() != null) {
                    String messageText = ApiHelper.errorMessage.getMessage();
                    showToast(messageText);
                }

                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String messageText : ApiHelper.errorMessage.getErrors())
                        showToast(messageText);
                }
            }
        });
        // The request is tagged through the base class before being queued on the shared Volley
        // queue.
        addRequestTag(serviceRequest);
        ApiHelper.addToRequestQueue(serviceRequest);
    }

    /**
     * Tells the server that this sale is no longer new. On a 200 response, it clears the local
     * flag and posts bus events so that lists showing sales can refresh their new markers.
     */
    private void resetSaleIsNew(String saleId) {
        ResetIsNewSaleRequest serviceRequest = new ResetIsNewSaleRequest(SessionManager.getToken(), saleId, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if (response != null && response.getStatusCode() == 200) {
                    Logs.debug("Reset sale isNew");
                    sale.setNewFlag("");

                    // UpdateSales is always posted on success, and exactly one of the favorite or
                    // non-favorite new-sales events follows, chosen by the session's favorite
                    // setting.
                    BusHelper.bus.post(new BusHelper.UpdateSales(true));

                    if (SessionManager.getFavorite()) {
                        BusHelper.bus.post(new BusHelper.UpdateSalesNewFavorite(true));
                        Logs.debug("fav");
                    }
                    else {
                        BusHelper.bus.post(new BusHelper.UpdateSalesNew(true));
                        Logs.debug("no fav");
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse == null)
                    showNetworkError();

                if (ApiHelper.errorMessage.getMessage() != null) {
                    String messageText = ApiHelper.errorMessage.getMessage();
                    showToast(messageText);
                }

                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String messageText : ApiHelper.errorMessage.getErrors())
                        showToast(messageText);
                }
            }
        });
        addRequestTag(serviceRequest);
        ApiHelper.addToRequestQueue(serviceRequest);
    }

    /**
     * The basket entry is described by the shop id, the sale id and the fixed item type
     * "marketing_campaign", all read from the loaded sale.
     */
    private void addSaleToBasket() {
        Map<String, String> params = new HashMap<>();
        params.put("shop_id", sale.getShopId());
        params.put("item_id", sale.getId());
        params.put("item_type", "marketing_campaign");

        AddObjectBasketRequest serviceRequest = new AddObjectBasketRequest(SessionManager.getToken(), params, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                // Success here is 201 Created rather than the 200 used by the other requests in
                // this fragment; any other status is silently ignored.
                if (response != null && response.getStatusCode() == 201) {
                    showToast(sale.getTitle() + " " + getContext().getString(R.string.added_to_cart));
                    // The count event lets whatever displays the basket size refresh it after the
                    // add.
                    BusHelper.bus.post(new BusHelper.UpdateCountObjectBasket(true));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse == null)
                    showNetworkError();

                if (ApiHelper.errorMessage.getMessage() != null) {
                    String messageText = ApiHelper.errorMessage.getMessage();
                    showToast(messageText);
                }

                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String messageText : ApiHelper.errorMessage.getErrors())
                        showToast(messageText);
                }
            }
        });
        addRequestTag(serviceRequest);
        ApiHelper.addToRequestQueue(serviceRequest);
    }

    /**
     * Receives a sale with fresh rating data from the bus, copies its average rating and review
     * count into this fragment's sale, and redraws the rating text, bar and counters.
     */
    @Subscribe
    public void updateSaleRating(BusHelper.UpdateSaleRating updateSaleRating) {
        sale.setAvgRating(updateSaleRating.sale.getAvgRating());
        sale.setReviewsCount(updateSaleRating.sale.getReviewsCount());
        ratingText.setText(sale.getAvgRating());

        ratingBar.setRating(Float.parseFloat(sale.getAvgRating()));

        if (!sale.getReviewsCount().equals("")) {
            String reviewsText = "(" + sale.getReviewsCount() + ")";
            reviewsCountText.setText(reviewsText);

            // The same 99+ cap as in the detail response applies, so "100" shows "(100)" and
            // "99+".
            if (Integer.parseInt(sale.getReviewsCount()) > 99)
                reviewsCounter.setText("99+");
            else
                reviewsCounter.setText(sale.getReviewsCount());
        }
    }

    /**
     * Records the viewed sale in the user's history on the server; a 200 response is only logged,
     * and failures use the same toast handling as the other requests.
     */
    private void addSaleToHistory(String id) {
        AddHistorySaleRequest serviceRequest = new AddHistorySaleRequest(SessionManager.getToken(), id, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if (response != null && response.getStatusCode() == 200) {
                    Logs.debug("Добавленно в историю");//Added to history
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse == null)
                    showNetworkError();

                if (ApiHelper.errorMessage.getMessage() != null) {
                    String messageText = ApiHelper.errorMessage.getMessage();
                    showToast(messageText);
                }

                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String messageText : ApiHelper.errorMessage.getErrors())
                        showToast(messageText);
                }
            }
        });
        addRequestTag(serviceRequest);
        ApiHelper.addToRequestQueue(serviceRequest);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here balances the register call in onViewCreated, so events posted after
        // the view is gone are not delivered to this fragment.
        BusHelper.bus.unregister(this);
    }
}
