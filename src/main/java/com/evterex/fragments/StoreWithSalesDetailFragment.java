/*
 * Shows the sales of one store as a paged list. newInstance stores the store id, title and address
 * as arguments; onViewCreated reads them, fills the header and loads the first page, adding the
 * current location when it is known. If that response reports more than one page, a Paginate is
 * bound to the RecyclerView and calls onLoadMore while the user scrolls; each call moves page
 * forward and appends the next page to the list the adapter was built from. An UpdateSales bus
 * event resets page to 1 and reloads, and tapping a row opens that sale's detail screen.
 */
package com.evterex.fragments;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.EvterexApplication;
import com.evterex.R;
import com.evterex.SessionManager;
import com.evterex.adapters.StoreWithSalesDetailAdapter;
import com.evterex.object.Sale;
import com.evterex.rest.GetSaleInStorePageCountRequest;
import com.evterex.rest.GetSalesInStoreRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;
import com.evterex.utils.ItemClickSupport;
import com.evterex.utils.ReceiveLocation;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.paginate.Paginate;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StoreWithSalesDetailFragment extends BaseFragment implements Paginate.Callbacks {
    private RecyclerView salesList;
    /**
     * Holds the first page and receives every later page through addAll in loadSalesPage, followed
     * by notifyDataSetChanged on the adapter built from it.
     */
    private ArrayList<Sale> sales;
    private TextView emptyText;
    private ProgressBar progressBar;
    private String storeId;
    /**
     * Set true by onLoadMore and false when any page response or error arrives; Paginate reads it
     * through isLoading.
     */
    private boolean loading;
    private Paginate paginate;
    /**
     * page is the last page requested, starting at 1 for the first load. pageCount stays 0 until a
     * response reports more than one page.
     */
    private int page = 1, pageCount = 0;
    private StoreWithSalesDetailAdapter adapter;

    public StoreWithSalesDetailFragment() {
        super(R.layout.fragment_store_with_sales_detail);
    }

    /**
     * The keys "id", "title" and "address" must match the ones read in onViewCreated.
     */
    public static StoreWithSalesDetailFragment newInstance(String id, String title, String address) {
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("title", title);
        args.putString("address", address);
        StoreWithSalesDetailFragment fragment = new StoreWithSalesDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (EvterexApplication.analyticsEnabled) {
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker tracker = application.getTracker();
            if (tracker != null) {
                tracker.setScreenName(getResources().getString(R.string.marketing_campaign_list_screen));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        BusHelper.bus.register(this);
        ImageView buttonBackBuyer = (ImageView) view.findViewById(R.id.imageBackButtonBuyerSales);
        TextView titleStoreWithSales = (TextView) view.findViewById(R.id.titleStoreWithSales);
        TextView addressStoreWithSales = (TextView) view.findViewById(R.id.addressStoreWithSales);
        emptyText = (TextView) view.findViewById(R.id.saleIsEmpty);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarSales);
        salesList = (RecyclerView) view.findViewById(R.id.listSalesInStore);

        // Without arguments no request is sent and storeId stays null.
        Bundle args = getArguments();
        if (args != null) {
            storeId = args.getString("id");
            String title = args.getString("title");
            String address = args.getString("address");
            loadSales(storeId);
            titleStoreWithSales.setText(title);
            addressStoreWithSales.setText(address);
        }

        // The row position is mapped to a sale through the adapter, and that sale's id opens
        // SaleDetailFragment.
        ItemClickSupport.get(salesList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, int position, View v) {
                if (adapter.getSale(position) != null) {
                    addFragment(SaleDetailFragment.newInstance(adapter.getSale(position).getId()));
                }
            }
        });

        buttonBackBuyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Requests the first page. Latitude and longitude are sent only when a location is available;
     * otherwise the request carries no location parameters.
     */
    private void loadSales(String storeId) {
        Map<String, String> data = new HashMap<>();
        LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
        if (myPosition != null) {
            data.put("lat", String.valueOf(myPosition.latitude));
            data.put("lng", String.valueOf(myPosition.longitude));
        }
        GetSalesInStoreRequest request = new GetSalesInStoreRequest(SessionManager.getToken(), storeId, data, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                // The spinner is hidden on any answer, including non-200 statuses and errors.
                progressBar.setVisibility(View.GONE);
                if (response != null) {
                    if (response.getStatusCode() == 200) {
                        // A non-empty result replaces the list and builds a fresh layout manager
                        // and adapter, so a reload after UpdateSales shows only the new data. A
                        // null or empty result shows the empty-state text instead.
                        if (response.getSales() != null && !response.getSales().isEmpty()) {
                            sales = response.getSales();
                            salesList.setLayoutManager(new LinearLayoutManager(getContext()));
                            adapter = new StoreWithSalesDetailAdapter(getContext(), sales);
                            salesList.setItemAnimator(new DefaultItemAnimator());
                            salesList.setAdapter(adapter);

                            // Further pages are loaded on scroll when the server reports more than one
                            if (response.getPages() != null && Integer.valueOf(response.getPages()) > 1) {
                                // Integer.valueOf parses the page count, for example "3" gives
                                // pageCount 3; a non-numeric value would throw
                                // NumberFormatException here.
                                pageCount = Integer.valueOf(response.getPages());
                                // Pagination is wired only for multi-page results. A single page
                                // never triggers onLoadMore. A reload builds a new Paginate, so
                                // the earlier one is unbound first.
                                if (paginate != null) {
                                    paginate.unbind();
                                }
                                paginate = Paginate.with(salesList, StoreWithSalesDetailFragment.this)
                                        .addLoadingListItem(true)
                                        .build();
                            }
                        } else {
                            emptyText.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                if (error.networkResponse == null) {
                    showNetworkError();
                }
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
     * Requests one further page, passed as a string, with the same optional location parameters as
     * loadSales.
     */
    private void loadSalesPage(String storeId, String page) {
        Map<String, String> data = new HashMap<>();
        LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
        if (myPosition != null) {
            data.put("lat", String.valueOf(myPosition.latitude));
            data.put("lng", String.valueOf(myPosition.longitude));
        }
        GetSaleInStorePageCountRequest request = new GetSaleInStorePageCountRequest(SessionManager.getToken(), storeId, data, page,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        // Every answer ends the load; one that is not 200 steps the page back, so
                        // a later scroll asks for it again.
                        loading = false;
                        if (response != null) {
                            if (response.getStatusCode() == 200) {
                                if (response.getSales() != null && !response.getSales().isEmpty()) {
                                    // Empty or null pages add nothing, but the load still counts
                                    // as finished and page keeps its new value.
                                    sales.addAll(response.getSales());
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                StoreWithSalesDetailFragment.this.page--;
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The failed page is asked for again on a later scroll.
                loading = false;
                StoreWithSalesDetailFragment.this.page--;
                if (error.networkResponse == null) {
                    showNetworkError();
                }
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
     * Resets paging before the reload so the next onLoadMore asks for page 2.
     */
    @Subscribe
    public void updateListSales(BusHelper.UpdateSales event) {
        page = 1;
        loadSales(storeId);
    }

    /**
     * Unregisters from the bus so UpdateSales no longer reaches this fragment once its view is
     * destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BusHelper.bus.unregister(this);
    }

    /**
     * Called by Paginate near the end of the list. With pageCount 3 the first call moves page from
     * 1 to 2 and requests it, and the next call requests 3; the guard keeps requests within
     * pageCount.
     */
    @Override
    public void onLoadMore() {
        loading = true;
        page += 1;
        if (page <= pageCount) {
            loadSalesPage(storeId, String.valueOf(page));
        }
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    /**
     * Returns true once page equals pageCount, for example 3 == 3, which makes Paginate stop
     * calling onLoadMore.
     */
    @Override
    public boolean hasLoadedAllItems() {
        return page == pageCount;
    }
}
