/*
 * Searches stores for a text given in the fragment arguments and lists them, loading further pages
 * as the list scrolls. onViewCreated sends one first request through loadStores, which fills the
 * stores field and the adapter. When the server reports more than one page, it also hooks Paginate
 * to the list with this fragment as the callbacks. Paginate then calls onLoadMore, which advances
 * currentPage and calls loadStoresPage to append that page to the same stores list. isLoading and
 * hasLoadedAllItems answer Paginate from loadingMore, currentPage and pageCount.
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
import com.evterex.adapters.SearchStoresAdapter;
import com.evterex.object.Store;
import com.evterex.rest.GetStoresSearchPageCountRequest;
import com.evterex.rest.GetStoresSearchRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;
import com.evterex.utils.ReceiveLocation;
import com.google.android.gms.maps.model.LatLng;
import com.paginate.Paginate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchStoresFragment extends BaseFragment implements Paginate.Callbacks {

    private ListView listStores;
    private SearchStoresAdapter adapter;
    private ProgressBar progressBar;
    private ImageView openMapButton;
    private TextView emptyText;
    private ArrayList<Store> stores;
    private String searchText;
    /**
     * True from onLoadMore until the page request answers or fails; Paginate reads it through
     * isLoading while a page is in flight.
     */
    private boolean loadingMore;
    /**
     * currentPage is the last page asked for, with page 1 being the first request. pageCount stays
     * 0 unless the server reports more than one page. With 3 pages, currentPage is 1 after the
     * first load, two scrolls take it to 2 and then 3, and at 3 hasLoadedAllItems turns true.
     */
    private int currentPage = 1;
    private int pageCount = 0;

    public SearchStoresFragment() {
        super(R.layout.fragment_search_stores);
    }

    /**
     * The text is stored under "search_text" in the arguments, so onViewCreated can read it again
     * each time the view is built.
     */
    public static SearchStoresFragment newInstance(String textSearch) {
        Bundle args = new Bundle();
        args.putString("search_text", textSearch);
        SearchStoresFragment fragment = new SearchStoresFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listStores = (ListView) view.findViewById(R.id.searchListStores);
        progressBar = (ProgressBar) view.findViewById(R.id.barSearchStores);
        openMapButton = (ImageView) view.findViewById(R.id.searchStoresOpenMap);
        emptyText = (TextView) view.findViewById(R.id.textSearchIsEmpty);

        Bundle args = getArguments();
        if (args != null) {
            searchText = args.getString("search_text");
            // Blank or whitespace-only text sends no request. A non-null stores list means a first
            // page already arrived, so a recreated view does not send the search again but shows
            // the stores already loaded.
            if (searchText != null && !searchText.trim().equalsIgnoreCase("") && stores == null) {
                loadStores(searchText);
            } else if (stores != null) {
                // Reuses the adapter built by the earlier response. Paginate is attached again
                // because this is a new ListView that has no paging hooked to it yet.
                openMapButton.setVisibility(View.VISIBLE);
                listStores.setAdapter(adapter);
                if (pageCount > 1) {
                    Paginate.with(listStores, this).addLoadingListItem(true).build();
                }
            }
        }

        openMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map screen gets the same search text, so it can run its own search over the
                // same query.
                addFragment(MapSearchStoresFragment.newInstance(searchText));
                BusHelper.bus.post(new BusHelper.ClearFocusEditText(true));
            }
        });

        listStores.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard(view);
                BusHelper.bus.post(new BusHelper.ClearFocusEditText(true));
                // The clicked row's position indexes the adapter, and the detail screen is opened
                // with that store's id.
                addFragment(StoreDetailFragment.newInstance(adapter.getStore(position).getId()));
            }
        });
    }

    private void loadStores(String textSearch) {
        progressBar.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<>();
        // The position is optional: with no known location the params map goes out empty and the
        // search is not tied to a place.
        LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());

        if (myPosition != null) {
            params.put("lat", String.valueOf(myPosition.latitude));
            params.put("lng", String.valueOf(myPosition.longitude));
        }

        GetStoresSearchRequest getStoresSearchRequest = new GetStoresSearchRequest(SessionManager.getToken(),
                textSearch, params, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {

                // The progress bar goes whatever the status; only a 200 response updates the list.
                progressBar.setVisibility(View.GONE);
                // Any response other than a non-null one with status 200 leaves the list and the
                // empty text unchanged.
                if ((response != null) && (response.getStatusCode() == 200)) {

                    if ((response.getStores() != null) && !response.getStores().isEmpty()) {
                        openMapButton.setVisibility(View.VISIBLE);
                        stores = response.getStores();
                        adapter = new SearchStoresAdapter(getContext(), R.layout.item_search_sales, stores);
                        listStores.setAdapter(adapter);

                        // pageCount is set only when pages is above 1, so a single-page result
                        // never gets Paginate and pageCount stays 0.
                        if ((response.getPages() != null) && (Integer.valueOf(response.getPages()) > 1)) {
                            pageCount = Integer.valueOf(response.getPages());
                            Paginate.with(listStores, SearchStoresFragment.this)
                                    .addLoadingListItem(true)
                                    .build();
                        }
                    } else {
                        openMapButton.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);

                // A Volley error with no networkResponse means no HTTP response came back, so the
                // network error is shown. Messages are then read from the static
                // ApiHelper.errorMessage, not from the error passed in, and each non-null message
                // and each entry of errors becomes its own toast.
                if (error.networkResponse == null) {
                    showNetworkError();
                }
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String message = ApiHelper.errorMessage.getMessage();
                    showToast(message);
                }
                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String text : ApiHelper.errorMessage.getErrors()) {
                        showToast(text);
                    }
                }
            }
        });

        // The request is tagged with the base fragment before it goes on the shared queue.
        addRequestTag(getStoresSearchRequest);
        ApiHelper.addToRequestQueue(getStoresSearchRequest);
    }

    private void loadStoresPage(String textSearch, String page) {

        Map<String, String> params = new HashMap<>();
        LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());

        if (myPosition != null) {
            params.put("lat", String.valueOf(myPosition.latitude));
            params.put("lng", String.valueOf(myPosition.longitude));
        }

        // Sends the same text and position as the first request, plus the page number as a string.
        GetStoresSearchPageCountRequest getStoresSearchPageCountRequest = new GetStoresSearchPageCountRequest(
                SessionManager.getToken(), textSearch, params, page, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                // Any end of the page request clears loadingMore; a failed one steps currentPage
                // back so the next scroll asks for the same page again.
                loadingMore = false;
                if ((response != null) && (response.getStatusCode() == 200)) {
                    if (response.getStores() != null && !response.getStores().isEmpty()) {
                        // Appends to the stores list the adapter was built with, then notifies the
                        // adapter so the new rows are drawn.
                        stores.addAll(response.getStores());
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    currentPage = currentPage - 1;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingMore = false;
                // Stepping currentPage back by one makes the next onLoadMore ask for this same
                // page number again.
                currentPage = currentPage - 1;
                if (error.networkResponse == null) {
                    showNetworkError();
                }
                if (ApiHelper.errorMessage.getMessage() != null) {
                    String message = ApiHelper.errorMessage.getMessage();
                    showToast(message);
                }
                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String text : ApiHelper.errorMessage.getErrors()) {
                        showToast(text);
                    }
                }
            }
        });

        addRequestTag(getStoresSearchPageCountRequest);
        ApiHelper.addToRequestQueue(getStoresSearchPageCountRequest);
    }

    @Override
    public void onLoadMore() {
        loadingMore = true;
        // currentPage moves forward before the check, so the page requested is the one after the
        // last page asked for. For example, with pageCount 3 and currentPage 1, it becomes 2 and
        // page "2" is requested.
        currentPage = currentPage + 1;
        if (currentPage <= pageCount) {
            loadStoresPage(searchText, String.valueOf(currentPage));
        }
    }

    @Override
    public boolean isLoading() {
        return loadingMore;
    }

    @Override
    public boolean hasLoadedAllItems() {
        // Uses equality with the last page asked for. With pageCount 0 this is 1 == 0 and false,
        // but Paginate is never attached in that case.
        return currentPage == pageCount;
    }
}
