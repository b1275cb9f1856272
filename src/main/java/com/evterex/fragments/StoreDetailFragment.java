/*
 * Shows the full detail screen for one store. onViewCreated reads the store id from the fragment
 * arguments, starts five independent network requests (phones, store data, photos, goods and
 * services, history) and wires the click handlers. Each response fills only its own part of the
 * view whenever it arrives. The store field is set by the store response and by rating events from
 * the bus, and many click handlers read it. photoUrls and currentPhotoIndex feed the full-screen
 * photo viewer. The fragment registers on the event bus in onViewCreated and unregisters in
 * onDestroyView.
 */
package com.evterex.fragments;

import android.animation.LayoutTransition;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.EvterexApplication;
import com.evterex.GoodsServicesActivity;
import com.evterex.MapStoreActivity;
import com.evterex.R;
import com.evterex.SessionManager;
import com.evterex.StoreAndProductPhotoDetailActivity;
import com.evterex.object.GoodsServicesStore;
import com.evterex.object.PhoneStore;
import com.evterex.object.PhotoStore;
import com.evterex.object.Store;
import com.evterex.rest.AddHistoryStoreRequest;
import com.evterex.rest.AddStoreFavoriteRequest;
import com.evterex.rest.DeleteStoreFavoriteRequest;
import com.evterex.rest.GetActiveGoodsServicesStoreRequest;
import com.evterex.rest.GetPhonesStoreRequest;
import com.evterex.rest.GetPhotosStoreRequest;
import com.evterex.rest.GetStoreRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;
import com.evterex.utils.Logs;
import com.evterex.utils.ReceiveLocation;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Transformers.BaseTransformer;
import com.daimajia.slider.library.Transformers.DefaultTransformer;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Acts as its own slider click listener and page change listener, so it can track the shown photo
 * and open the viewer at that position.
 */
public class StoreDetailFragment extends BaseFragment implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener {

    private SliderLayout photoSlider;
    private RelativeLayout websiteLayout, lunchLayout, phone2Layout, phone3Layout, actionBar, ratingLayout, goodsServicesLayout;
    private LinearLayout reviewsLayout, parentLayout;
    private TextView addressText, descriptionText, nowWorkTimeText, nowLunchTimeText, reviewsCountText, reviewsCountBadge, ratingValueText, goodsServicesCountText;
    private TextView workTimeMonText, workTimeTueText, workTimeWedText, workTimeThuText, workTimeFriText, workTimeSatText, workTimeSunText;
    private TextView lunchTimeMonText, lunchTimeTueText, lunchTimeWedText, lunchTimeThuText, lunchTimeFriText, lunchTimeSatText, lunchTimeSunText;
    private TextView websiteAddressText, titleText, categoryTitleText, phone1Text, phone2Text, phone3Text;
    private ProgressBar progressBar;
    private RatingBar ratingBar;
    /**
     * storeBackArg is non-null only when the two-argument factory was used, and it switches the
     * map button to a back press. firstPhotoUrl stays null until the photo response brings at
     * least one photo.
     */
    private String storeBackArg, firstPhotoUrl;
    private NestedScrollView scrollView;
    private ImageView reviewHelpImage;
    private CheckBox favoriteCheck;
    private RelativeLayout favoriteHelpLayout;
    /**
     * Null until loadStore gets a 200 response with a store. Later it can be replaced by
     * updateStoreRating. Every click handler that reads it needs that response first.
     */
    private Store store;
    /**
     * currentPhotoIndex follows onPageSelected and starts at 0. goodsServicesType keeps its
     * default 0 unless loadGoodsServices finds a matching entry.
     */
    private int currentPhotoIndex, goodsServicesType;

    /**
     * Filled only once, by the first non-empty photo response. The same list is passed to the
     * photo viewer.
     */
    private ArrayList<String> photoUrls = new ArrayList<>();

    /**
     * Leaves out "store_back", so storeBackArg stays null and the map button opens
     * MapStoreActivity.
     */
    public static StoreDetailFragment newInstance(String idStore) {
        Bundle params = new Bundle();
        params.putString("shop_id", idStore);
        StoreDetailFragment fragment = new StoreDetailFragment();
        fragment.setArguments(params);
        return fragment;
    }

    /**
     * A non-null storeBack makes the map button call onBackPressed instead of starting a new map
     * screen.
     */
    public static StoreDetailFragment newInstance(String idStore, String storeBack) {
        Bundle params = new Bundle();
        params.putString("shop_id", idStore);
        params.putString("store_back", storeBack);
        StoreDetailFragment fragment = new StoreDetailFragment();
        fragment.setArguments(params);
        return fragment;
    }

    /**
     * Passes the layout resource to the base class constructor. The views used below are looked up
     * in onViewCreated.
     */
    public StoreDetailFragment() {
        super(R.layout.fragment_store_detail);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A screen view is sent only when analytics is enabled and the application returns a
        // non-null tracker.
        if (EvterexApplication.analyticsEnabled) {
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker tracker = application.getTracker();
            if (tracker != null) {
                tracker.setScreenName(getResources().getString(R.string.detail_shop_screen));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        // Registering here lets updateStoreRating receive events. onDestroyView undoes it, so both
        // calls must stay paired.
        BusHelper.bus.register(this);

        parentLayout = view.findViewById(R.id.parentLayout);
        PagerIndicator pagerIndicator = view.findViewById(R.id.custom_indicatorStoreDetail);
        photoSlider = view.findViewById(R.id.photoStoreDetail);
        actionBar = view.findViewById(R.id.action_bar_buyer);
        scrollView = view.findViewById(R.id.scrollViewDetailStore);
        progressBar = view.findViewById(R.id.progressBarStoreDetail);

        reviewsLayout = view.findViewById(R.id.layoutReviewsStore);
        ImageView buttonBackBuyer = view.findViewById(R.id.imageBackButtonBuyer);
        ratingValueText = view.findViewById(R.id.textRatingBar);
        ratingBar = view.findViewById(R.id.ratingBar);
        ratingLayout = view.findViewById(R.id.layoutRatingBar);
        titleText = view.findViewById(R.id.titleStoreDetail);
        // The first phone row is a local variable because nothing changes its visibility later.
        // The second and third rows are fields, since loadPhones shows them only when those
        // numbers exist.
        RelativeLayout phone1Layout = view.findViewById(R.id.layoutNumberPhone);
        phone2Layout = view.findViewById(R.id.layoutTextPhone2);
        phone3Layout = view.findViewById(R.id.layoutTextPhone3);
        websiteLayout = view.findViewById(R.id.layoutWebsiteStore);

        RelativeLayout layoutListWorkTime = view.findViewById(R.id.layoutListWorkTime);
        RelativeLayout layoutListLunch = view.findViewById(R.id.layoutListLunch);
        RelativeLayout showWorkTimeStore = view.findViewById(R.id.showWorkTimeStore);
        lunchLayout = view.findViewById(R.id.showLunchStore);
        nowWorkTimeText = view.findViewById(R.id.nowTimeWork);
        nowLunchTimeText = view.findViewById(R.id.nowTimeLunch);

        workTimeMonText = view.findViewById(R.id.textTimeWorkMon);
        workTimeTueText = view.findViewById(R.id.textTimeWorkTue);
        workTimeWedText = view.findViewById(R.id.textTimeWorkWed);
        workTimeThuText = view.findViewById(R.id.textTimeWorkThu);
        workTimeFriText = view.findViewById(R.id.textTimeWorkFri);
        workTimeSatText = view.findViewById(R.id.textTimeWorkSat);
        workTimeSunText = view.findViewById(R.id.textTimeWorkSun);

        lunchTimeMonText = view.findViewById(R.id.textTimeLunchMon);
        lunchTimeTueText = view.findViewById(R.id.textTimeLunchTue);
        lunchTimeWedText = view.findViewById(R.id.textTimeLunchWed);
        lunchTimeThuText = view.findViewById(R.id.textTimeLunchThu);
        lunchTimeFriText = view.findViewById(R.id.textTimeLunchFri);
        lunchTimeSatText = view.findViewById(R.id.textTimeLunchSat);
        lunchTimeSunText = view.findViewById(R.id.textTimeLunchSun);

        phone1Text = view.findViewById(R.id.textPhone1);
        phone2Text = view.findViewById(R.id.textPhone2);
        phone3Text = view.findViewById(R.id.textPhone3);
        categoryTitleText = view.findViewById(R.id.textCategoryTitle);
        websiteAddressText = view.findViewById(R.id.addressWebsiteStore);
        addressText = view.findViewById(R.id.textAddressStoreDetail);
        descriptionText = view.findViewById(R.id.descriptionStore);
        reviewsCountBadge = view.findViewById(R.id.countReviews);
        RelativeLayout layoutGoStoreMap = view.findViewById(R.id.layoutGoStoreMap);
        goodsServicesLayout = view.findViewById(R.id.layoutGoodsServices1C);
        goodsServicesCountText = view.findViewById(R.id.countGoodsServices1C);
        ImageView buttonSalesInStore = view.findViewById(R.id.buttonSalesInStore);
        favoriteCheck = view.findViewById(R.id.checkFavorite);
        reviewsCountText = view.findViewById(R.id.reviewsCount);
        favoriteHelpLayout = view.findViewById(R.id.layoutStoreFavoriteHelp);
        reviewHelpImage = view.findViewById(R.id.imageStoreReviewHelp);

        // Requests start only when arguments exist and contain "shop_id". Without an id nothing
        // loads, and nothing in this class hides the progress bar.
        Bundle extras = getArguments();
        if (extras != null) {
            String idStore = extras.getString("shop_id");
            storeBackArg = extras.getString("store_back");
            if (idStore != null) {
                // These requests run at the same time and their responses can arrive in any order.
                // For that reason each callback writes only to its own views, and store stays null
                // until loadStore answers.
                loadPhones(idStore);
                loadStore(idStore);
                loadPhotos(idStore);
                loadGoodsServices(idStore);
                addToHistory(idStore);
            }
        }

        // Tapping the favorite hint saves its flag and hands over to the review hint. loadStore's
        // response reads both flags, so each hint appears only until the user dismisses it.
        favoriteHelpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SessionManager.setStoreFavoriteHelp(true);
                favoriteHelpLayout.setVisibility(View.GONE);
                reviewHelpImage.setVisibility(View.VISIBLE);
            }
        });

        // Saving the review flag here keeps the review hint hidden on later loads of this screen.
        reviewHelpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SessionManager.setStoreReviewHelp(true);
                reviewHelpImage.setVisibility(View.GONE);
            }
        });

        // ACTION_DIAL opens the dialer with the number filled in but does not place the call. The
        // number is whatever text phone1Text holds when tapped, prefixed with "tel:".
        phone1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phone1Text.getText().toString()));
                startActivity(intent);
            }
        });

        // Same as the first row, but reads phone2Text. This row only becomes visible once
        // loadPhones received at least two numbers.
        phone2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phone2Text.getText().toString()));
                startActivity(intent);
            }
        });

        // Reads phone3Text. This row is shown only when the phone list has a third entry.
        phone3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phone3Text.getText().toString()));
                startActivity(intent);
            }
        });

        // The page change listener feeds onPageSelected, which keeps currentPhotoIndex in step
        // with the visible slide.
        photoSlider.setCustomIndicator(pagerIndicator);
        photoSlider.addOnPageChangeListener(this);

        // A CheckBox toggles itself before its click listener runs, so isChecked already holds the
        // new state. A logged-out user gets the box unchecked again plus a login prompt. A
        // logged-in user needs store to be loaded, because its id goes into the request.
        favoriteCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(SessionManager.isLoggedIn()) {
                    if (favoriteCheck.isChecked()) {
                        addFavorite(store);
                    } else {
                        removeFavorite(store);
                    }
                } else {
                    favoriteCheck.setChecked(false);
                    showLoginPrompt(getContext().getResources().getString(R.string.favorites), getContext().getResources().getString(R.string.favorite_register));
                }
            }
        });

        // Passes the current store and firstPhotoUrl, which is null when no photos have arrived.
        reviewsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(ReviewsStoreFragment.newInstance(store, firstPhotoUrl));
            }
        });

        // goodsServicesType is 0, 1 or 2 as chosen by loadGoodsServices, and 0 when no matching
        // entry arrived. The goods and services row itself is hidden by loadStore when the store
        // has no item count.
        goodsServicesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getActivity(), GoodsServicesActivity.class);
                myIntent.putExtra("shop_id", store.getId());
                myIntent.putExtra("id_for_open_goods_services", goodsServicesType);
                startActivity(myIntent);
            }
        });

        // Each tap flips the weekly work-time list between GONE and VISIBLE.
        showWorkTimeStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutListWorkTime.getVisibility() == View.GONE) {
                    layoutListWorkTime.setVisibility(View.VISIBLE);
                } else layoutListWorkTime.setVisibility(View.GONE);
            }
        });

        // Same toggle for the weekly lunch list. The row that opens it only shows once loadStore
        // finds a lunch time on some day.
        lunchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (layoutListLunch.getVisibility() == View.GONE) {
                    layoutListLunch.setVisibility(View.VISIBLE);
                } else layoutListLunch.setVisibility(View.GONE);
            }
        });

        // Opened with store_back, this screen returns by a back press instead of stacking a new
        // map screen. Otherwise the store's position, open state, section, distance and title go
        // to MapStoreActivity as extras.
        layoutGoStoreMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (storeBackArg != null) {
                    getActivity().onBackPressed();
                } else {
                    Intent myIntent = new Intent(getActivity(), MapStoreActivity.class);
                    myIntent.putExtra("lat", store.getLat());
                    myIntent.putExtra("lng", store.getLng());
                    myIntent.putExtra("is_open", store.getOpen());
                    myIntent.putExtra("section_id", store.getSectionId());
                    myIntent.putExtra("distance", store.getDistance());
                    myIntent.putExtra("title", store.getTitle());
                    startActivity(myIntent);
                }
            }
        });

        // Opens the sales fragment with the id, title and address of the loaded store.
        buttonSalesInStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(StoreWithSalesDetailFragment.newInstance(store.getId(), store.getTitle(), store.getAddress()));
            }
        });

        // ACTION_VIEW throws ActivityNotFoundException when no app handles the URI. A website
        // stored without a scheme, such as "example.com", is one such case, and this shows a toast
        // instead of crashing.
        websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteAddressText.getText().toString()));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    showToast(R.string.incorrect_address);
                }
            }
        });

        // The custom back arrow behaves exactly like the system back button.
        buttonBackBuyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Stops the slider from paging while the screen is not visible. onResume starts it again.
     */
    @Override
    public void onStop() {
        photoSlider.stopAutoCycle();
        super.onStop();
    }

    @Override
    public void onResume() {
        // Restarts the slider paging that onStop stopped. With no slides added yet, there is
        // nothing to page.
        photoSlider.startAutoCycle();
        super.onResume();
    }

    /**
     * Sends lat and lng only when a current location is known. Otherwise the parameter map goes
     * out empty.
     */
    private void loadStore(String idStore) {
        Map<String, String> params = new HashMap<>();
        LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
        if (myPosition != null) {
            params.put("lat", String.valueOf(myPosition.latitude));
            params.put("lng", String.valueOf(myPosition.longitude));
        }

        GetStoreRequest request = new GetStoreRequest(SessionManager.getToken(), idStore, params, true, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                // Only a 200 response with a non-null store fills the screen. Any other outcome
                // leaves the progress bar and the scroll view as they were.
                if (response != null) {
                    if (response.getStatusCode() == 200) {
                        store = response.getStore();
                        if (store != null) {

                            progressBar.setVisibility(View.GONE);
                            scrollView.setVisibility(View.VISIBLE);
                            reviewsLayout.setVisibility(View.VISIBLE);
                            ratingLayout.setVisibility(View.VISIBLE);

                            // The favorite hint shows until it is dismissed. The review hint shows
                            // only after the favorite hint is dismissed and before the review hint
                            // itself is.
                            if(!SessionManager.getStoreFavoriteHelp()) favoriteHelpLayout.setVisibility(View.VISIBLE);
                            else favoriteHelpLayout.setVisibility(View.GONE);

                            if(!SessionManager.getStoreReviewHelp() && SessionManager.getStoreFavoriteHelp()) reviewHelpImage.setVisibility(View.VISIBLE);
                            else reviewHelpImage.setVisibility(View.GONE);

                            // The lunch row becomes visible if any single day has a non-empty
                            // lunch time. Nothing here hides it, so when all seven days are empty
                            // it keeps the visibility set in the layout.
                            if (!store.getLunchMon().equals("")) {
                                lunchLayout.setVisibility(View.VISIBLE);
                            }

                            if (!store.getLunchTue().equals("")) {
                                lunchLayout.setVisibility(View.VISIBLE);
                            }

                            if (!store.getLunchWed().equals("")) {
                                lunchLayout.setVisibility(View.VISIBLE);
                            }

                            if (!store.getLunchThu().equals("")) {
                                lunchLayout.setVisibility(View.VISIBLE);
                            }

                            if (!store.getLunchFri().equals("")) {
                                lunchLayout.setVisibility(View.VISIBLE);
                            }

                            if (!store.getLunchSat().equals("")) {
                                lunchLayout.setVisibility(View.VISIBLE);
                            }

                            if (!store.getLunchSun().equals("")) {
                                lunchLayout.setVisibility(View.VISIBLE);
                            }

                            // DAY_OF_WEEK returns SUNDAY (1) through SATURDAY (7), and all seven
                            // values have a case. For example, on a Wednesday the value is 4 and
                            // the "now" texts show getDayWorkWed and getLunchWed.
                            Calendar calendar = Calendar.getInstance();
                            int day = calendar.get(Calendar.DAY_OF_WEEK);
                            switch (day) {
                                case Calendar.MONDAY:
                                    setTimeText(nowWorkTimeText, store.getDayWorkMon());
                                    setTimeText(nowLunchTimeText, store.getLunchMon());
                                    break;
                                case Calendar.TUESDAY:
                                    setTimeText(nowWorkTimeText, store.getDayWorkTue());
                                    setTimeText(nowLunchTimeText, store.getLunchTue());
                                    break;
                                case Calendar.WEDNESDAY:
                                    setTimeText(nowWorkTimeText, store.getDayWorkWed());
                                    setTimeText(nowLunchTimeText, store.getLunchWed());
                                    break;
                                case Calendar.THURSDAY:
                                    setTimeText(nowWorkTimeText, store.getDayWorkThu());
                                    setTimeText(nowLunchTimeText, store.getLunchThu());
                                    break;
                                case Calendar.FRIDAY:
                                    setTimeText(nowWorkTimeText, store.getDayWorkFri());
                                    setTimeText(nowLunchTimeText, store.getLunchFri());
                                    break;
                                case Calendar.SATURDAY:
                                    setTimeText(nowWorkTimeText, store.getDayWorkSat());
                                    setTimeText(nowLunchTimeText, store.getLunchSat());
                                    break;
                                case Calendar.SUNDAY:
                                    setTimeText(nowWorkTimeText, store.getDayWorkSun());
                                    setTimeText(nowLunchTimeText, store.getLunchSun());
                                    break;
                            }

                            // A non-empty saved value means the store is a favorite. setChecked
                            // does not fire the click listener, so no favorite request goes out
                            // here.
                            favoriteCheck.setChecked(!store.getSaved().equals(""));
                            titleText.setText(store.getTitle());

                            // setTimeText skips empty strings. A day without hours therefore keeps
                            // the default text from the layout.
                            setTimeText(workTimeMonText, store.getDayWorkMon());
                            setTimeText(workTimeTueText, store.getDayWorkTue());
                            setTimeText(workTimeWedText, store.getDayWorkWed());
                            setTimeText(workTimeThuText, store.getDayWorkThu());
                            setTimeText(workTimeFriText, store.getDayWorkFri());
                            setTimeText(workTimeSatText, store.getDayWorkSat());
                            setTimeText(workTimeSunText, store.getDayWorkSun());

                            setTimeText(lunchTimeMonText, store.getLunchMon());
                            setTimeText(lunchTimeTueText, store.getLunchTue());
                            setTimeText(lunchTimeWedText, store.getLunchWed());
                            setTimeText(lunchTimeThuText, store.getLunchThu());
                            setTimeText(lunchTimeFriText, store.getLunchFri());
                            setTimeText(lunchTimeSatText, store.getLunchSat());
                            setTimeText(lunchTimeSunText, store.getLunchSun());

                            addressText.setText(store.getAddress());

                            // The text is cleared when there is no website, so the click handler
                            // never opens an address left over from earlier.
                            if (store.getWebsite().equals("")) {
                                websiteLayout.setVisibility(View.GONE);
                                websiteAddressText.setText("");
                            } else {
                                websiteLayout.setVisibility(View.VISIBLE);
                                websiteAddressText.setText(store.getWebsite());
                            }

                            // The count text is set even when empty. Only the row's visibility
                            // depends on it.
                            if (store.getItemCount().equals("")) {
                                goodsServicesLayout.setVisibility(View.GONE);
                            } else goodsServicesLayout.setVisibility(View.VISIBLE);
                            goodsServicesCountText.setText(store.getItemCount());

                            // An empty description hides the text view entirely rather than
                            // showing a blank line.
                            if (!store.getDescription().equals("")) {
                                descriptionText.setVisibility(View.VISIBLE);
                                descriptionText.setText(store.getDescription());
                            } else descriptionText.setVisibility(View.GONE);

                            categoryTitleText.setText(store.getCategoryTitle());

                            // getRating must hold a parseable number, because Float.parseFloat
                            // throws on anything else. For example, "4.5" shows four and a half
                            // stars.
                            ratingValueText.setText(store.getRating());
                            ratingBar.setRating(Float.parseFloat(store.getRating()));

                            // The count must be an integer string. For example, "123" shows
                            // "(123)" in the text and "99+" on the badge, while "42" shows "(42)"
                            // and "42". An empty count leaves both texts unchanged.
                            if (!store.getReviews().equals("")) {
                                String reviews = "(" + store.getReviews() + ")";
                                reviewsCountText.setText(reviews);
                                if (Integer.parseInt(store.getReviews()) > 99) {
                                    reviewsCountBadge.setText("99+");
                                } else {
                                    reviewsCountBadge.setText(store.getReviews());
                                }
                            }
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No networkResponse means no HTTP reply arrived, so a general network error is
                // shown. Then any message and error list in the shared ApiHelper.errorMessage are
                // toasted, and both kinds can appear for one failure.
                if (error.networkResponse == null) showNetworkError();
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String errorText = ApiHelper.errorMessage.getMessage();
                    showToast(errorText);
                }
                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String errorText: ApiHelper.errorMessage.getErrors()){
                        showToast(errorText);
                    }
                }
            }
        });

        // The fragment's tag is added to the request before it goes onto the shared queue.
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Shows up to three phone numbers in list order and ignores any beyond the third. For example,
     * a list of two fills rows one and two and leaves row three in its layout state.
     */
    private void loadPhones(String idStore) {
        GetPhonesStoreRequest request = new GetPhonesStoreRequest(SessionManager.getToken(), idStore, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if (response != null) {
                    if (response.getStatusCode() ==  200) {
                        if (response.getPhoneStores() != null && !response.getPhoneStores().isEmpty()) {
                            Iterator<PhoneStore> iterator = response.getPhoneStores().iterator();
                            if (iterator.hasNext()) {
                                PhoneStore phoneStore = iterator.next();
                                phone1Text.setText(phoneStore.getPhoneTitle());
                            }
                            if (iterator.hasNext()) {
                                PhoneStore phoneStore2 = iterator.next();
                                phone2Text.setText(phoneStore2.getPhoneTitle());
                                phone2Layout.setVisibility(View.VISIBLE);
                            }
                            if (iterator.hasNext()) {
                                PhoneStore phoneStore3 = iterator.next();
                                phone3Text.setText(phoneStore3.getPhoneTitle());
                                phone3Layout.setVisibility(View.VISIBLE);
                            }
                        }
                    // The transition is installed after any 200 response, including one with no
                    // phones. Later visibility changes inside parentLayout are then animated.
                    LayoutTransition layoutTransition = new LayoutTransition();
                    parentLayout.setLayoutTransition(layoutTransition);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse == null) showNetworkError();
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String errorText = ApiHelper.errorMessage.getMessage();
                    showToast(errorText);
                }
                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String errorText: ApiHelper.errorMessage.getErrors()){
                        showToast(errorText);
                    }
                }
            }
        });
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Adds one slide per photo and copies its URL into photoUrls. The viewer and the reviews
     * fragment use that list later.
     */
    private void loadPhotos(String idStore) {
        GetPhotosStoreRequest request = new GetPhotosStoreRequest(SessionManager.getToken(), idStore, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if (response != null) {
                    if (response.getStatusCode() == 200) {
                        if (response.getPhotoStores() != null && !response.getPhotoStores().isEmpty()) {
                            // This guard skips a response when photoUrls is already filled, so
                            // slides and URLs are never added twice.
                            if (photoUrls.isEmpty()) {
                                // The shadow drawable is set when photos exist, and the action bar
                                // becomes transparent when the list is empty or null.
                                actionBar.setBackgroundResource(R.drawable.photo_shadow);
                                for (PhotoStore photoStore : response.getPhotoStores()) {
                                    photoUrls.add(photoStore.getImageUrl());
                                    photoSlider.addSlider(new DefaultSliderView(getContext()).image(photoStore.getImageUrl()).setScaleType(BaseSliderView.ScaleType.CenterCrop).setOnSliderClickListener(StoreDetailFragment.this));
                                }
                                // The loop runs once, with i equal to 0, so firstPhotoUrl is the
                                // URL of the first photo in the response.
                                for (int i = 0; i < 1; i++) {
                                    firstPhotoUrl = response.getPhotoStores().get(i).getImageUrl();
                                }
                                // Called after all slides are added, because the choice of
                                // transformer depends on the final photo count.
                                updateSliderTransformer();
                            }
                        } else {
                            actionBar.setBackgroundResource(R.color.transparent);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse == null) showNetworkError();
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String errorText = ApiHelper.errorMessage.getMessage();
                    showToast(errorText);
                }
                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String errorText : ApiHelper.errorMessage.getErrors()) {
                        showToast(errorText);
                    }
                }
            }
        });
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Asks for the store's active goods and services with lvl "0" to decide which section
     * GoodsServicesActivity opens.
     */
    private void loadGoodsServices(String idStore) {
        Map<String, String> params = new HashMap<>();
        params.put("shop_id", idStore);
        params.put("lvl", "0");

        GetActiveGoodsServicesStoreRequest request = new GetActiveGoodsServicesStoreRequest(SessionManager.getToken(), params, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if (response != null) {
                    if (response.getStatusCode() == 200) {
                        if (response.getGoodsServicesStores() != null && !response.getGoodsServicesStores().isEmpty()) {
                            // Goes through the entries in order and stops at the first one whose
                            // id is "4", "128" or "300" and whose chosen-children count is
                            // non-empty. Those ids map to types 0, 1 and 2. For example, an entry
                            // with id "300" and count "5" coming before an entry with id "4" gives
                            // type 2.
                            for (GoodsServicesStore goodsServicesStore: response.getGoodsServicesStores()) {
                                if (goodsServicesStore.getId().equals("4") && !goodsServicesStore.getChosenChildrenCount().equals("")) {
                                    goodsServicesType = 0;
                                    return;
                                } else if (goodsServicesStore.getId().equals("128") && !goodsServicesStore.getChosenChildrenCount().equals("")) {
                                    goodsServicesType = 1;
                                    return;
                                } else if (goodsServicesStore.getId().equals("300") && !goodsServicesStore.getChosenChildrenCount().equals("")) {
                                    goodsServicesType = 2;
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse == null) showNetworkError();
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String errorText = ApiHelper.errorMessage.getMessage();
                    showToast(errorText);
                }
                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String errorText : ApiHelper.errorMessage.getErrors()) {
                        showToast(errorText);
                    }
                }
            }
        });
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * A 201 response posts UpdateStoresFavorites on the bus for other subscribers. On failure only
     * toasts are shown, and the checkbox keeps the state the user toggled.
     */
    private void addFavorite(Store store) {
        Map<String, String> params = new HashMap<>();
        params.put("shop_id", store.getId());

        AddStoreFavoriteRequest request = new AddStoreFavoriteRequest(SessionManager.getToken(), params, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if (response != null) {
                    if (response.getStatusCode() == 201) {
                        BusHelper.bus.post(new BusHelper.UpdateStoresFavorites(true));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse == null) showNetworkError();
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String errorText = ApiHelper.errorMessage.getMessage();
                    showToast(errorText);
                }
                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String errorText: ApiHelper.errorMessage.getErrors()){
                        showToast(errorText);
                    }
                }
            }
        });
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Works like addFavorite but expects 204 as the success code before posting the same bus
     * event.
     */
    private void removeFavorite(Store store) {
        Map<String, String> params = new HashMap<>();
        params.put("shop_id", store.getId());

        DeleteStoreFavoriteRequest request = new DeleteStoreFavoriteRequest(SessionManager.getToken(), params, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if (response != null) {
                    if (response.getStatusCode() == 204) {
                        BusHelper.bus.post(new BusHelper.UpdateStoresFavorites(true));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse == null) showNetworkError();
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String errorText = ApiHelper.errorMessage.getMessage();
                    showToast(errorText);
                }
                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String errorText: ApiHelper.errorMessage.getErrors()){
                        showToast(errorText);
                    }
                }
            }
        });
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Replaces store with the event's store, so later clicks use the updated data. The rating and
     * review texts are refreshed by the same rules loadStore uses, and the rating must again parse
     * as a float.
     */
    @Subscribe
    public void updateStoreRating(BusHelper.UpdateStoreRating event) {
        store = event.store;
        ratingValueText.setText(store.getRating());
        ratingBar.setRating(Float.parseFloat(store.getRating()));
        if (!store.getReviews().equals("")) {
            String reviews = "(" + store.getReviews() + ")";
            reviewsCountText.setText(reviews);
            if (Integer.parseInt(store.getReviews()) > 99) {
                reviewsCountBadge.setText("99+");
            } else {
                reviewsCountBadge.setText(store.getReviews());
            }
        }
    }

    /**
     * Records the visit for the current user. Success only writes a debug log line, and failures
     * show the same toasts as the other requests.
     */
    private void addToHistory(String idStore) {
        AddHistoryStoreRequest request = new AddHistoryStoreRequest(SessionManager.getToken(), idStore, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if (response != null) {
                    if (response.getStatusCode() == 200) {
                        Logs.debug("Добавленно в историю");
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse ==null) showNetworkError();
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String errorText = ApiHelper.errorMessage.getMessage();
                    showToast(errorText);
                }
                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String errorText: ApiHelper.errorMessage.getErrors()){
                        showToast(errorText);
                    }
                }
            }
        });
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * With zero or one photo, a transformer with an empty onTransform is installed. Two or more
     * photos get DefaultTransformer.
     */
    private void updateSliderTransformer() {
        if (photoUrls.size() <= 1) {
            // A single photo gets a transformer that does nothing
            photoSlider.setPagerTransformer(false, new BaseTransformer() {
                @Override
                protected void onTransform(View view, float position) {

                }
            });
        } else {
            photoSlider.setPagerTransformer(true, new DefaultTransformer());
        }
    }

    /**
     * An empty time leaves the view's current text in place instead of clearing it.
     */
    private void setTimeText(TextView textView, String time) {
        if (!time.equals("")) textView.setText(time);
    }

    /**
     * Opens the viewer with the whole URL list and currentPhotoIndex, not the index of the clicked
     * slider. Before any page change, that index is 0.
     */
    @Override
    public void onSliderClick(BaseSliderView slider) {
        if (photoUrls != null && !photoUrls.isEmpty()) {
            Intent storeAndProductPhoto = new Intent(getActivity(), StoreAndProductPhotoDetailActivity.class);
            storeAndProductPhoto.putExtra("url_photo", photoUrls);
            storeAndProductPhoto.putExtra("current_photo", currentPhotoIndex);
            startActivity(storeAndProductPhoto);
        }
    }

    /**
     * Left empty because only the final page selection matters here.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Keeps currentPhotoIndex in step with the visible slide for onSliderClick.
     */
    @Override
    public void onPageSelected(int position) {
        currentPhotoIndex = position;
    }

    /**
     * Required by the listener interface. Scroll state changes are not used.
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Matches the register call in onViewCreated. After this, no rating events reach
     * updateStoreRating.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BusHelper.bus.unregister(this);
    }
}
