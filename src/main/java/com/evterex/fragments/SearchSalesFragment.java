/*
 * Shows the sales results for the text given as "search_text" as a paged list, with a button that
 * opens the same search on a map. loadSales fetches the results and the page count. When there is
 * more than one page, Paginate calls onLoadMore, and loadSalesPage appends each next page to the
 * sales list behind the adapter. currentPage, totalPages and loadingMore are the paging state
 * shared by those methods and the Paginate callbacks. Because results and paging state live in
 * fields, a rebuilt view shows them again without a new request. Opening a sale or the map posts
 * ClearFocusEditText, which the host uses to clear its search box's focus.
 */
package com.evterex.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.R;
import com.evterex.SessionManager;
import com.evterex.adapters.SearchSalesAdapter;
import com.evterex.object.Sale;
import com.evterex.rest.GetSalesSearchPageCountRequest;
import com.evterex.rest.GetSalesSearchRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;
import com.evterex.utils.ReceiveLocation;
import com.google.android.gms.maps.model.LatLng;
import com.paginate.Paginate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchSalesFragment extends BaseFragment implements Paginate.Callbacks {

    private ListView saleList;
    /**
     * Created with sales; each later page is added to sales and then shown by calling
     * notifyDataSetChanged on this adapter.
     */
    private SearchSalesAdapter salesAdapter;
    private ProgressBar progressBar;
    private ImageView mapButton;
    private String searchText;
    private TextView emptyText;

    /**
     * Stays null until a first response has at least one sale; page responses add to it
     * afterwards.
     */
    private ArrayList<Sale> sales;

    /**
     * Starts at 1 to count the results from loadSales, so the first onLoadMore requests page 2.
     */
    private int currentPage = 1;
    /**
     * Stays 0 unless the first response reports more than one page; then it holds that page count.
     */
    private int totalPages = 0;
    /**
     * True from onLoadMore until the page request ends; this is the value isLoading reports to
     * Paginate.
     */
    private boolean loadingMore;

    public SearchSalesFragment() {
        super(R.layout.fragment_search_sales);
    }

    /**
     * Create an instance of this fragment, setting its arguments on the way.
     * @param textSearch параметр поиска
     */
    public static SearchSalesFragment newInstance(String textSearch) {
        Bundle args = new Bundle();
        args.putString("search_text", textSearch);
        SearchSalesFragment fragment = new SearchSalesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //fragment-specific implementation of view elements

        saleList = (ListView) view.findViewById(R.id.searchListSales);
        progressBar = (ProgressBar) view.findViewById(R.id.barSearchSales);
        mapButton = (ImageView) view.findViewById(R.id.searchSalesOpenMap);
        emptyText = (TextView) view.findViewById(R.id.textSearchIsEmpty);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            searchText = bundle.getString("search_text");
            // Blank or null text sends no request and leaves the list empty. sales stays null
            // until a non-empty first page arrives, so a recreated view after that does not
            // request again but shows the sales already loaded.
            if (searchText != null && !searchText.trim().equalsIgnoreCase("")) {
                if (sales == null) {
                    loadSales(searchText);
                } else {
                    // On this path the map button is shown again, and Paginate is attached to the
                    // new ListView whenever more than one page exists.
                    mapButton.setVisibility(View.VISIBLE);
                    saleList.setAdapter(salesAdapter);
                    if (totalPages > 1) {
                        Paginate.with(saleList, this).addLoadingListItem(true).build();
                    }
                }
            }
        }

        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map screen receives only the search text, not the sales already loaded here.
                addFragment(MapSearchSalesFragment.newInstance(searchText));
                BusHelper.bus.post(new BusHelper.ClearFocusEditText(true));
            }
        });

        saleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard(view);
                BusHelper.bus.post(new BusHelper.ClearFocusEditText(true));
                // Opens the detail screen using the id of the sale at the tapped row, after hiding
                // the keyboard and asking the host through the bus to clear the box's focus.
                addFragment(SaleDetailFragment.newInstance(salesAdapter.getSale(position).getId()));
            }
        });

    }

    private void loadSales(String textSearch) {

        // The bar stays visible until one of the two listeners hides it.
        progressBar.setVisibility(View.VISIBLE);

        // lat and lng are added only when a current location is known; without one, the search is
        // sent with an empty map.
        Map<String, String> coordinates = new HashMap<>();
        LatLng currentLocation = ReceiveLocation.getCurrentLocation(getActivity());
        if (currentLocation != null) {
            coordinates.put("lat", String.valueOf(currentLocation.latitude));
            coordinates.put("lng", String.valueOf(currentLocation.longitude));
        }

        GetSalesSearchRequest request = new GetSalesSearchRequest(
                SessionManager.getToken(),
                textSearch,
                coordinates,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        progressBar.setVisibility(View.GONE);
                        if (response != null && response.getStatusCode() == 200) {

                            // A missing list, an empty list or a fragment with no activity all
                            // lead to the else branch, which hides the map button and shows the
                            // empty text.
                            if (response.getSales() != null && !response.getSales().isEmpty() && getActivity() != null) {


                                mapButton.setVisibility(View.VISIBLE);
                                sales = response.getSales();
                                salesAdapter = new SearchSalesAdapter(getActivity(), getContext(), R.layout.item_search_sales, sales);
                                saleList.setAdapter(salesAdapter);

                                // pages arrives as a string. With "4", totalPages becomes 4 and
                                // Paginate is attached; with "1" or null, totalPages stays 0 and
                                // the list is not paged.
                                if (response.getPages() != null && Integer.valueOf(response.getPages()) > 1) {
                                    totalPages = Integer.valueOf(response.getPages());
                                    Paginate.with(saleList, SearchSalesFragment.this)
                                            .addLoadingListItem(true)
                                            .build();
                                }
                            } else {
                                mapButton.setVisibility(View.GONE);
                                emptyText.setVisibility(View.VISIBLE);
                            }



                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        // No networkResponse means no HTTP reply arrived, so the network error is
                        // shown; then the general and listed messages from the shared
                        // ApiHelper.errorMessage are shown as toasts.
                        if (error.networkResponse == null) {
                            showNetworkError();
                        }

                        if (ApiHelper.errorMessage.getMessage() != null) {
                            String errorGeneral = ApiHelper.errorMessage.getMessage();
                            showToast(errorGeneral);
                        }

                        if (ApiHelper.errorMessage.getErrors() != null) {
                            for (String errorText : ApiHelper.errorMessage.getErrors()) {
                                showToast(errorText);
                            }
                        }

                    }
                }
        );
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Sends the same query and coordinates as loadSales plus the page number as a string. The
     * progress bar is left alone, because Paginate's loading row shows progress at the end of the
     * list.
     */
    private void loadSalesPage(String textSearch, String page) {

        Map<String, String> coordinates = new HashMap<>();
        LatLng currentLocation = ReceiveLocation.getCurrentLocation(getActivity());
        if (currentLocation != null) {
            coordinates.put("lat", String.valueOf(currentLocation.latitude));
            coordinates.put("lng", String.valueOf(currentLocation.longitude));
        }

        GetSalesSearchPageCountRequest request = new GetSalesSearchPageCountRequest(
                SessionManager.getToken(),
                textSearch,
                coordinates,
                page,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        // Any end of the page request clears loadingMore; a failed one steps
                        // currentPage back so the next scroll asks for the same page again.
                        loadingMore = false;
                        if (response != null && response.getStatusCode() == 200) {

                            if (response.getSales() != null && !response.getSales().isEmpty()) {
                                // New sales are appended after the earlier pages. An empty page
                                // adds nothing but still counts as loaded, since currentPage is
                                // not stepped back.
                                sales.addAll(response.getSales());
                                salesAdapter.notifyDataSetChanged();
                            }

                        } else {
                            // A null or non-200 reply steps back in the same way as a network
                            // error.
                            currentPage--;
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingMore = false;
                        currentPage--;
                        if (error.networkResponse == null) {
                            showNetworkError();
                        }

                        if (ApiHelper.errorMessage.getMessage() != null) {
                            String errorGeneral = ApiHelper.errorMessage.getMessage();
                            showToast(errorGeneral);
                        }

                        if (ApiHelper.errorMessage.getErrors() != null) {
                            for (String errorText : ApiHelper.errorMessage.getErrors()) {
                                showToast(errorText);
                            }
                        }

                    }
                }
        );
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    @Override
    public void onLoadMore() {
        // Example with totalPages 4: successive calls move currentPage to 2, 3 and 4, each
        // requesting that page. After page 4 is in, hasLoadedAllItems returns true.
        loadingMore = true;
        currentPage++;
        if (currentPage <= totalPages) {
            loadSalesPage(searchText, String.valueOf(currentPage));
        }
    }

    @Override
    public boolean isLoading() {
        // Paginate checks this before asking for more, which keeps a second page request from
        // starting while one is still running.
        return loadingMore;
    }

    @Override
    public boolean hasLoadedAllItems() {
        // The list counts as fully loaded only when currentPage exactly equals totalPages.
        return currentPage == totalPages;
    }

}
