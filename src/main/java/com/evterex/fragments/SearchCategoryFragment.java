/*
 * Searches categories by the text in the fragment arguments and shows the matches in a plain list.
 * The request also sends the current position when one is known. A non-empty result fills the list
 * and reveals a map button, while an empty one hides the button and shows an empty message. The
 * map button opens a map search for the same text, and tapping a row opens the map for that single
 * category.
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
import com.evterex.adapters.SearchCategoryAdapter;
import com.evterex.rest.GetCategorySearchRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;
import com.evterex.utils.ReceiveLocation;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

public class SearchCategoryFragment extends BaseFragment {

    private ListView listView;
    private ProgressBar progressBar;
    private SearchCategoryAdapter adapter;
    private ImageView openMapButton;
    /**
     * Kept from the arguments so the map button can reuse the same text after the load.
     */
    private String searchText;
    private TextView emptyText;

    public SearchCategoryFragment() {
        super(R.layout.fragment_search_category);
    }

    public static SearchCategoryFragment newInstance(String textSearch){
        Bundle params = new Bundle();
        params.putString("search_text", textSearch);
        SearchCategoryFragment fragment = new SearchCategoryFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.searchListCategory);
        progressBar = view.findViewById(R.id.barSearchCategory);
        openMapButton = view.findViewById(R.id.searchCategoryOpenMap);
        emptyText = view.findViewById(R.id.textSearchIsEmpty);

        Bundle extras = getArguments();
        if (extras != null) {
            searchText = extras.getString("search_text");

            // Null, empty or whitespace-only text skips the request, so the list, map button and
            // empty message keep their layout state.
            if (searchText != null &&  !searchText.trim().equalsIgnoreCase("")) {
                loadCategories(searchText);
            }
        }

        openMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map opens with the original text, not the selected category, so it shows
                // every match; the focus event is posted after the fragment is added.
                addFragment(MapSearchCategoryFragment.newInstance(searchText));
                BusHelper.bus.post(new BusHelper.ClearFocusEditText(true));
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                hideKeyboard(v);
                BusHelper.bus.post(new BusHelper.ClearFocusEditText(true));
                // Both the id and the name of the tapped category are taken from the current
                // adapter by position.
                addFragment(MapSearchCategorySelectedFragment.newInstance(adapter.getCategory(position).getId(), adapter.getCategory(position).getName()));
            }
        });
    }

    private void loadCategories(String textSearch) {
        progressBar.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<>();
        LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());
        if (myPosition != null) {
            params.put("lat", String.valueOf(myPosition.latitude));
            params.put("lng", String.valueOf(myPosition.longitude));
        }

        GetCategorySearchRequest serviceRequest = new GetCategorySearchRequest(SessionManager.getToken(), textSearch, params, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                // The progress bar is hidden inside this branch only, so it disappears when a 200
                // response arrives, whether or not any categories came back.
                if (response != null && response.getStatusCode() == 200) {
                    progressBar.setVisibility(View.GONE);

                    // A non-empty list shows the map button and fills the list. A null or empty
                    // list hides the button and shows the empty message instead.
                    if (response.getCategories() != null && !response.getCategories().isEmpty()) {
                        openMapButton.setVisibility(View.VISIBLE);
                        adapter = new SearchCategoryAdapter(getContext(), R.layout.item_search_category, response.getCategories());
                        listView.setAdapter(adapter);
                    }
                    else {
                        openMapButton.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same reporting as the other search requests: the network error when no HTTP
                // reply came, then toasts for each message held in ApiHelper.errorMessage.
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
        // Tagged through the base class, then queued on the shared Volley queue.
        addRequestTag(serviceRequest);
        ApiHelper.addToRequestQueue(serviceRequest);
    }
}
