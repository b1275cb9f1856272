/*
 * Runs a search across several kinds of objects for the text in the fragment arguments and lists
 * the results under sticky headers. The request sends the search text plus the current position
 * when one is known. It builds an adapter from the returned list, or shows an empty message when
 * nothing comes back. Tapping a row opens the matching detail screen by its type code, and tapping
 * a header posts that header's id as the tab to select.
 */
package com.evterex.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.R;
import com.evterex.SessionManager;
import com.evterex.adapters.SearchAllAdapter;
import com.evterex.rest.GetAllSearchRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;
import com.evterex.utils.ReceiveLocation;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchAllFragment extends BaseFragment {

    private StickyListHeadersListView listView;
    /**
     * Rebuilt on each successful non-empty response; the row click handler reads search items from
     * it by position.
     */
    private SearchAllAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyText;

    public SearchAllFragment() {
        super(R.layout.fragment_search_all);
    }

    /**
     * The search text is stored under "search_text", the key onViewCreated reads.
     */
    public static SearchAllFragment newInstance(String textSearch){
        Bundle params = new Bundle();
        params.putString("search_text", textSearch);
        SearchAllFragment fragment = new SearchAllFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.searchListAll);
        progressBar = view.findViewById(R.id.barSearchAll);
        emptyText = view.findViewById(R.id.textSearchIsEmpty);

        Bundle extras = getArguments();
        if (extras != null) {
            String textSearch = extras.getString("search_text");

            // Text that is null, empty or only whitespace skips the request entirely; for example
            // "   " trims to "" and nothing is loaded.
            if (textSearch != null &&  !textSearch.trim().equalsIgnoreCase("")) {
                loadSearchResults(textSearch);
            }
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The keyboard is hidden and the search field is told to drop focus before any new
                // screen is added.
                hideKeyboard(v);
                BusHelper.bus.post(new BusHelper.ClearFocusEditText(true));

                // Type codes map to screens: 1 product, 2 store, 3 sale, 4 category with its id
                // and name. Any other code leaves the tap with no navigation.
                switch (adapter.getSearchItem(position).getType()) {
                    case 1:
                        addFragment(ProductDetailFragment.newInstance(adapter.getSearchItem(position).getProduct().getId()));
                        break;
                    case 2:
                        addFragment(StoreDetailFragment.newInstance(adapter.getSearchItem(position).getStore().getId()));
                        break;
                    case 3:
                        addFragment(SaleDetailFragment.newInstance(adapter.getSearchItem(position).getSale().getId()));
                        break;
                    case 4:
                        addFragment(MapSearchCategorySelectedFragment.newInstance(adapter.getSearchItem(position).getCategory().getId(), adapter.getSearchItem(position).getCategory().getName()));
                        break;
                }
            }
        });

        listView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(StickyListHeadersListView sticky, View header, int itemPosition, long headerId, boolean currentlySticky) {
                // Header ids 1 to 4 are each posted unchanged as the tab index, so header 3
                // selects tab 3. Any other id posts nothing.
                switch ((int) headerId) {
                    case 1:
                        BusHelper.bus.post(new BusHelper.SetTabSelected((int) headerId));
                        break;
                    case 2:
                        BusHelper.bus.post(new BusHelper.SetTabSelected((int) headerId));
                        break;
                    case 3:
                        BusHelper.bus.post(new BusHelper.SetTabSelected((int) headerId));
                        break;
                    case 4:
                        BusHelper.bus.post(new BusHelper.SetTabSelected((int) headerId));
                        break;
                }
            }
        });
    }

    /**
     * The progress bar is hidden when the request ends, whatever its outcome.
     */
    private void loadSearchResults(String textSearch) {
        progressBar.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<>();
        // "lat" and "lng" are added only when a location is available, otherwise the search is
        // sent with the text alone.
        LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
        if (myPosition != null) {
            params.put("lat", String.valueOf(myPosition.latitude));
            params.put("lng", String.valueOf(myPosition.longitude));
        }

        GetAllSearchRequest serviceRequest = new GetAllSearchRequest(getContext(), SessionManager.getToken(), textSearch, params, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                progressBar.setVisibility(View.GONE);
                if (response != null && response.getStatusCode() == 200) {
                    // The adapter is built only when the list is non-null and non-empty and the
                    // fragment is still attached to an activity. In every other 200 case the empty
                    // message is shown instead.
                    if (response.getObjectSearches() != null && !response.getObjectSearches().isEmpty() && getActivity() != null) {
                        adapter = new SearchAllAdapter(getActivity(), getContext(), R.layout.item_search_object, response.getObjectSearches());
                        listView.setAdapter(adapter);
                    }
                    else {
                        emptyText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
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
}
