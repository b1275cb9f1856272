/*
 * Shows the stores that currently have sales as a list fetched from the server, either all of them
 * or only the user's favorites. onViewCreated builds the screen and registers with the Otto bus.
 * It then picks the first request from the favorite flag kept in SessionManager, and the checkbox
 * changes that flag and fetches again. Both fetch methods add optional lat/lng parameters from the
 * current location and queue a Volley request. On a 200 answer with stores, they replace the list
 * and its adapter. Bus events of the two subscribed types start the same fetches until
 * onDestroyView unregisters.
 */
package com.evterex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.EvterexApplication;
import com.evterex.R;
import com.evterex.SearchActivity;
import com.evterex.SessionManager;
import com.evterex.adapters.StoreWithSaleAdapter;
import com.evterex.object.StoreWithSales;
import com.evterex.rest.GetStoresWithSalesFavoriteRequest;
import com.evterex.rest.GetStoresWithSalesRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;
import com.evterex.utils.ReceiveLocation;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StoreWithSalesFragment extends BaseFragment {

    /**
     * Holds the last non-empty result; each successful fetch replaces it with the response's list,
     * and the adapter is built over that list.
     */
    private ArrayList<StoreWithSales> stores = new ArrayList<>();
    private ListView storeList;
    private ProgressBar progressBar;
    private TextView emptyText;
    /**
     * Rebuilt on each non-empty response; row taps read stores from it by position, so it has to
     * match what the list shows.
     */
    private StoreWithSaleAdapter storeAdapter;

    public StoreWithSalesFragment() {
        super(R.layout.fragment_store_with_sales);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The screen view is reported only when analytics is on and the application returns a
        // tracker.
        if (EvterexApplication.analyticsEnabled) {
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker tracker = application.getTracker();
            if (tracker != null) {
                tracker.setScreenName(getResources().getString(R.string.shops_marketing_campaign_list_screen));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        // Registered here and unregistered in onDestroyView, so posted bus events reach the fetch
        // methods only while this view exists.
        BusHelper.bus.register(this);

        RelativeLayout actionBar = (RelativeLayout) view.findViewById(R.id.action_bar_buyer);
        ImageView buttonBackBuyer = (ImageView) view.findViewById(R.id.imageBackButtonBuyer);
        TextView textBarSettings = (TextView) view.findViewById(R.id.textBarSettings);
        ImageView searchStore = (ImageView) view.findViewById(R.id.searchStore);
        final CheckBox checkFavorites = (CheckBox) view.findViewById(R.id.checkFavorites);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarStoreWithSale);
        storeList = (ListView) view.findViewById(R.id.listStoreWithSale);
        emptyText = (TextView) view.findViewById(R.id.listStoreWithSaleEmpty);

        actionBar.setBackgroundResource(R.color.action_bar_settings);
        textBarSettings.setVisibility(View.VISIBLE);
        textBarSettings.setText(R.string.sale);

        buttonBackBuyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        searchStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search opens with the extra "tag" set to "sale".
                Intent myIntent = new Intent(getActivity(), SearchActivity.class);
                myIntent.putExtra("tag", "sale");
                startActivity(myIntent);
            }
        });

        // The saved favorite flag decides both the checkbox state and which list is fetched first,
        // and stores is cleared before either fetch. Example: a flag saved as true on an earlier
        // visit opens the screen on favorites.
        if (SessionManager.getFavorite()) {
            checkFavorites.setChecked(true);
            stores.clear();
            getStoresWithSalesFavorites(null);

        } else { checkFavorites.setChecked(false); stores.clear(); getStoresWithSales(null);}

        // The favorites filter is offered only to logged-in users; the first fetch above runs
        // without regard to this.
        if (SessionManager.isLoggedIn()) {
            checkFavorites.setVisibility(View.VISIBLE);
        } else {checkFavorites.setVisibility(View.GONE);}

        checkFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rows shown belong to the list cleared below: none stays to be tapped.
                storeList.setAdapter(null);
                // isChecked already holds the new state when onClick runs, so the flag saved is
                // the one just chosen, and the next visit opens on it.
                if (checkFavorites.isChecked()) {
                    SessionManager.setFavorite(true);
                    stores.clear();
                    getStoresWithSalesFavorites(null);
                }
                else {
                    SessionManager.setFavorite(false);
                    stores.clear();
                    getStoresWithSales(null);
                }


            }
        });

        storeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tapped row's id, title and address are read from the current adapter by
                // position and passed to the detail fragment, which addFragment then shows.
                addFragment(StoreWithSalesDetailFragment.newInstance(storeAdapter.getStoreWithSales(position).getId(),
                        storeAdapter.getStoreWithSales(position).getTitle(), storeAdapter.getStoreWithSales(position).getAddress()));
            }
        });
    }

    /**
     * Called directly with null from this class and by Otto whenever an UpdateSalesNew event is
     * posted; the event argument is never read.
     */
    @Subscribe
    public void getStoresWithSales(BusHelper.UpdateSalesNew updateSales) {

        // The empty text is hidden while loading so it does not appear beside the spinner.
        emptyText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<>();

        // Without a location the request goes out with no lat/lng; with one, each coordinate is
        // sent as its decimal string, so a latitude of 55.75 becomes "55.75".
        LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
        if (myPosition != null ) {
            params.put("lat", String.valueOf(myPosition.latitude));
            params.put("lng", String.valueOf(myPosition.longitude));
        }

        GetStoresWithSalesRequest request = new GetStoresWithSalesRequest(SessionManager.getToken(), params, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                // Every answer hides the progress bar; only a 200 response changes the list or
                // the empty view.
                progressBar.setVisibility(View.GONE);
                if (response != null && response.getStatusCode() == 200) {

                    // A null or empty store list leaves the current adapter as it is and only
                    // makes the empty text visible.
                    if (response.getStoreWithSales() != null && !response.getStoreWithSales().isEmpty()) {
                        stores = response.getStoreWithSales();
                        storeAdapter = new StoreWithSaleAdapter(getContext(), R.layout.item_store_with_sales, stores);
                        storeList.setAdapter(storeAdapter);
                        emptyText.setVisibility(View.GONE);
                    } else {
                        emptyText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);

                // A missing network response means no HTTP answer came back, so the generic
                // network error is shown; any message in the shared ApiHelper.errorMessage is
                // still toasted after it.
                if(error.networkResponse == null) {
                    showNetworkError();
                }

                if(ApiHelper.errorMessage.getMessage() != null) {
                    String errorText =  ApiHelper.errorMessage.getMessage();
                    showToast(errorText);
                }

                if (ApiHelper.errorMessage.getErrors() != null) {
                    // Each entry in the error list gets its own toast, so three errors give three
                    // toasts.
                    for (String errorText : ApiHelper.errorMessage.getErrors()) {
                        showToast(errorText);
                    }
                }
            }
        });

        // The request is tagged through addRequestTag before it enters the shared Volley queue.
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    @Subscribe
    public void getStoresWithSalesFavorites(BusHelper.UpdateSalesNewFavorite updateSalesFavorite) {

        progressBar.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<>();

        LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
        if (myPosition != null ) {
            params.put("lat", String.valueOf(myPosition.latitude));
            params.put("lng", String.valueOf(myPosition.longitude));
        }

        GetStoresWithSalesFavoriteRequest request = new GetStoresWithSalesFavoriteRequest(SessionManager.getToken(), params, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                progressBar.setVisibility(View.GONE);
                if (response != null && response.getStatusCode() == 200) {
                    if (response.getStoreWithSales() != null && !response.getStoreWithSales().isEmpty()) {
                        stores = response.getStoreWithSales();
                        storeAdapter = new StoreWithSaleAdapter(getContext(), R.layout.item_store_with_sales, stores);
                        storeList.setAdapter(storeAdapter);
                        emptyText.setVisibility(View.GONE);
                    } else {
                        emptyText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);

                if(error.networkResponse == null) {
                    showNetworkError();
                }

                if(ApiHelper.errorMessage.getMessage() != null) {
                    String errorText =  ApiHelper.errorMessage.getMessage();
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


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onViewCreated; after this, posted sales events no longer
        // reach this fragment.
        BusHelper.bus.unregister(this);
    }
}
