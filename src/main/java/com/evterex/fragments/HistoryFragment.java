/*
 * Shows the user's history as a sticky-header list, fetched in one request with the session token,
 * and opens a detail fragment for the tapped entry. When the view is created, it logs a screen
 * view if analytics is on, hides the host activity's own content and starts loadHistory. The
 * answer either fills the list through a new HistoryAdapter or shows the empty text. The host
 * content is shown again from onPause through showHostContent. The item click listener reads from
 * the adapter field, which is set only after a non-empty history has arrived, so before that the
 * list has no rows to tap.
 */
package com.evterex.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.EvterexApplication;
import com.evterex.GoodsServicesActivity;
import com.evterex.ListProductActivity;
import com.evterex.MapStoreFromProductDetailActivity;
import com.evterex.R;
import com.evterex.SearchActivity;
import com.evterex.SessionManager;
import com.evterex.StartScreenActivity;
import com.evterex.adapters.HistoryAdapter;
import com.evterex.rest.GetHistoryRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class HistoryFragment extends BaseFragment {

    private TextView emptyHistoryText;
    private ProgressBar progressBar;
    private StickyListHeadersListView historyList;
    /**
     * Null until a 200 response with at least one history object arrives; after that it backs both
     * the list and the click handler.
     */
    private HistoryAdapter adapter;

    public HistoryFragment() {
        super(R.layout.fragment_history);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A screen view is sent only when the static flag is on and the tracker is non-null, under
        // the name in R.string.history_list_screen.
        if (EvterexApplication.analyticsEnabled) {
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker tracker = application.getTracker();
            if (tracker != null) {
                tracker.setScreenName(getResources().getString(R.string.history_list_screen));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        // Runs when the view is created and pairs with showHostContent in onPause.
        hideHostContent();

        emptyHistoryText = (TextView) view.findViewById(R.id.textEmptyHistory);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarHistory);

        historyList = (StickyListHeadersListView) view.findViewById(R.id.historyList);

        ImageView backButton = (ImageView) view.findViewById(R.id.backButton);
        // Starts the single history request; the progress bar stays visible until one of
        // loadHistory's listeners hides it.
        loadHistory();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands leaving this screen to the activity's back handling rather than removing
                // the fragment here.
                getActivity().onBackPressed();
            }
        });

        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The three checks compare against distinct strings, so at most one detail
                // fragment is added per tap, and any other type does nothing. The fragment that is
                // added opens with the entry's object id.
                String type = adapter.getHistoryObject(position).getType();
                if (type.equals("shop")) {
                    addFragment(StoreDetailFragment.newInstance(adapter.getHistoryObject(position).getObjectId()));
                }
                if (type.equals("marketing_campaign")) {
                    addFragment(SaleDetailFragment.newInstance(adapter.getHistoryObject(position).getObjectId()));
                }
                if (type.equals("shop_item")) {
                    addFragment(ProductDetailFragment.newInstance(adapter.getHistoryObject(position).getObjectId()));
                }
            }
        });

    }

    /**
     * Sends one history request and handles both outcomes on the views found in onViewCreated. A
     * 200 response with a null or empty list shows the empty text. A 200 response with objects
     * builds a fresh HistoryAdapter and sets it on the list.
     */
    private void loadHistory() {
        GetHistoryRequest getHistoryRequest = new GetHistoryRequest(SessionManager.getToken(),
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        // Every answer hides the progress bar. Only a non-null response with
                        // status 200 changes the list or the empty text.
                        progressBar.setVisibility(View.GONE);
                        if (response != null && response.getStatusCode() == 200) {
                            if (response.getHistoryObjects() == null || response.getHistoryObjects().isEmpty()) {
                                emptyHistoryText.setVisibility(View.VISIBLE);
                                return;
                            }
                            adapter = new HistoryAdapter(getContext(), R.layout.item_history,
                                    response.getHistoryObjects());
                            historyList.setAdapter(adapter);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The spinner stops and the empty text shows, as nothing was loaded.
                        progressBar.setVisibility(View.GONE);
                        emptyHistoryText.setVisibility(View.VISIBLE);
                        // A null networkResponse means no HTTP answer came back at all, so the
                        // general network error is shown in addition to any toasts below.
                        if (error.networkResponse == null) {
                            showNetworkError();
                        }

                        // The message and the error list are read from the static
                        // ApiHelper.errorMessage, not from this error object. Each non-null part
                        // produces toasts, one per entry in the list.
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
                }
        );
        // The request is tagged through BaseFragment before it is put on the shared ApiHelper
        // queue.
        addRequestTag(getHistoryRequest);
        ApiHelper.addToRequestQueue(getHistoryRequest);
    }

    /**
     * Asks a known host to show its own fragment or map again. Other hosts get
     * no call.
     */
    private void showHostContent() {
        // The checks are separate ifs, so an activity that is an instance of more than one listed
        // type gets every matching call.
        if (getActivity() instanceof StartScreenActivity) {
            ((StartScreenActivity) getActivity()).showStartFragment();
        }
        if (getActivity() instanceof SearchActivity) {
            ((SearchActivity) getActivity()).showSearchFragment();
        }
        if (getActivity() instanceof ListProductActivity) {
            ((ListProductActivity) getActivity()).showListProductFragment();
        }
        if (getActivity() instanceof GoodsServicesActivity) {
            ((GoodsServicesActivity) getActivity()).showGoodsServicesFragment();
        }
        if (getActivity() instanceof MapStoreFromProductDetailActivity) {
            ((MapStoreFromProductDetailActivity) getActivity()).showMap();
        }
    }

    /**
     * Mirrors showHostContent, using the same five activity types in the same order, so each show
     * call there has its matching hide call here.
     */
    private void hideHostContent() {
        if (getActivity() instanceof StartScreenActivity) {
            ((StartScreenActivity) getActivity()).hideStartFragment();
        }
        if (getActivity() instanceof SearchActivity) {
            ((SearchActivity) getActivity()).hideSearchFragment();
        }
        if (getActivity() instanceof ListProductActivity) {
            ((ListProductActivity) getActivity()).hideListProductFragment();
        }
        if (getActivity() instanceof GoodsServicesActivity) {
            ((GoodsServicesActivity) getActivity()).hideGoodsServicesFragment();
        }
        if (getActivity() instanceof MapStoreFromProductDetailActivity) {
            ((MapStoreFromProductDetailActivity) getActivity()).hideMap();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs after super.onPause on every pause and uses whatever activity the fragment is
        // attached to at that moment.
        showHostContent();
    }
}
