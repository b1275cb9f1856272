/*
 * Lists the user's favorite stores and lets a swipe remove one, with a chance to undo before the
 * server delete. onViewCreated registers with the Otto bus, hides the host activity's own content
 * and fetches the list. onPause shows that content again and onDestroyView unregisters. A row tap
 * opens the store detail, or runs animateItemRemoval when OnSwipeTouchListener has recorded a
 * swipe. That method drops the row from the adapter at once and shows a snackbar, and
 * deleteFavorite sends the request only when the snackbar closes without Cancel. The stores list,
 * the adapter and the current snackbar are fields that these callbacks share.
 */
package com.evterex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.evterex.adapters.StoreFavoriteAdapter;
import com.evterex.listeners.OnSwipeTouchListener;
import com.evterex.object.Store;
import com.evterex.rest.DeleteStoreFavoriteRequest;
import com.evterex.rest.GetStoresFavoritesRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;
import com.evterex.utils.Logs;
import com.evterex.view.SlideInLeftAnimator;
import com.evterex.view.SlideInRightAnimator;
import com.daimajia.androidanimations.library.BaseViewAnimator;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StoresFavoritesFragment extends BaseFragment {

    private ListView favoritesList;
    private TextView emptyText;
    private StoreFavoriteAdapter adapter;
    /**
     * Backing list from the last non-empty fetch; Cancel on the snackbar puts a removed store back
     * into it at its old index.
     */
    private ArrayList<Store> stores;
    private CoordinatorLayout coordinatorLayout;
    /**
     * The snackbar currently offering Cancel, or null; the scroll listener uses it to end that
     * chance early.
     */
    private Snackbar snackbar;
    private ProgressBar progressBar;

    public StoresFavoritesFragment() {
        super(R.layout.fragment_stores_favorites);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (EvterexApplication.analyticsEnabled) {
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker tracker = application.getTracker();
            if (tracker != null) {
                tracker.setScreenName(getResources().getString(R.string.favorite_shop_list_screen));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        // Registration here pairs with the unregister in onDestroyView.
        BusHelper.bus.register(this);
        // Hides the host activity's own content while this fragment is shown; showHostContent
        // undoes it in onPause.
        hideHostContent();

        RelativeLayout actionBar = (RelativeLayout) view.findViewById(R.id.action_bar_buyer);
        TextView textBarSettings = (TextView) view.findViewById(R.id.textBarSettings);
        ImageView buttonBackBuyer = (ImageView) view.findViewById(R.id.imageBackButtonBuyer);
        FloatingActionButton buttonSearchStores = (FloatingActionButton) view.findViewById(R.id.buttonSearchStores);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarStoresFavorites);
        emptyText = (TextView) view.findViewById(R.id.listStoresFavoritesEmpty);
        favoritesList = (ListView) view.findViewById(R.id.listStoresFavorites);

        // The first fetch is queued here, and the list fills in when its response arrives.
        getStoresFavorites(null);

        // One listener instance is shared: the touch handler records the swipe on it, and the item
        // click handler below reads it.
        final OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener();

        favoritesList.setOnTouchListener(onSwipeTouchListener);
        favoritesList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state closes the snackbar; its onDismissed callback then
                // sends the delete unless Cancel was pressed, so scrolling makes a pending removal
                // final.
                if (snackbar != null) {
                    snackbar.dismiss();
                    snackbar = null;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        buttonSearchStores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside SearchActivity, back returns to the search that is already open; in any
                // other host a new SearchActivity starts with tag "store".
                if (getActivity() instanceof SearchActivity) {
                    getActivity().onBackPressed();
                }
                else {
                    Intent myIntent = new Intent(getActivity(), SearchActivity.class);
                    myIntent.putExtra("tag", "store");
                    startActivity(myIntent);
                }

            }
        });


        actionBar.setBackgroundResource(R.color.action_bar_settings);
        textBarSettings.setVisibility(View.VISIBLE);
        textBarSettings.setText(R.string.favorites);

        buttonBackBuyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        favoritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                // A recorded swipe turns the tap into a removal. Right-to-left slides the row out
                // to the left and left-to-right slides it out to the right, each with the matching
                // slide-in animator for undo. Without a swipe, the tap opens StoreDetailFragment
                // for that store's id.
                if (onSwipeTouchListener.hasSwipeAction()) {
                    if (onSwipeTouchListener.getSwipeAction() == OnSwipeTouchListener.Action.RL)
                        animateItemRemoval(view, position,
                                Techniques.SlideOutLeft,
                                new SlideInLeftAnimator(view));
                    if (onSwipeTouchListener.getSwipeAction() == OnSwipeTouchListener.Action.LR)
                        animateItemRemoval(view, position,
                                Techniques.SlideOutRight,
                                new SlideInRightAnimator(view));
                } else {
                    addFragment(StoreDetailFragment.newInstance(adapter.getStore(position).getId()));
                }
            }
        });
    }

    @Subscribe
    public void getStoresFavorites(BusHelper.UpdateStoresFavorites updateStores) {

        emptyText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        GetStoresFavoritesRequest request = new GetStoresFavoritesRequest(SessionManager.getToken(), new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                // Every answer hides the progress bar; only a 200 response changes the list.
                progressBar.setVisibility(View.GONE);
                if (response != null && response.getStatusCode() == 200) {

                    if (response.getStores() != null && !response.getStores().isEmpty()) {

                        stores = response.getStores();
                        adapter = new StoreFavoriteAdapter(getContext(), R.layout.item_store_favorite, stores);

                        emptyText.setVisibility(View.GONE);
                        favoritesList.setAdapter(adapter);
                    } else {
                        // On an empty 200 answer, any existing adapter is cleared so stale rows
                        // stop showing, and then the empty text appears; a null adapter means
                        // nothing has been loaded yet.
                        if (adapter != null) {
                            adapter.clear();
                        }
                        emptyText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);

                // A missing network response means no HTTP answer came back; the message and each
                // error in the shared ApiHelper.errorMessage are also toasted when present.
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

    /**
     * Asks the server to remove one favorite, sending the store id as shop_id. A 204 answer is
     * only logged, since the row already left the adapter when the snackbar opened. No spinner is
     * shown and the list is not refetched.
     */
    private void deleteFavorite(String id) {

        Map<String, String> params = new HashMap<>();
        params.put("shop_id", id);

        DeleteStoreFavoriteRequest request = new DeleteStoreFavoriteRequest(SessionManager.getToken(), params, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if (response != null && response.getStatusCode() == 204) {
                    Logs.debug("delete");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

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

    /**
     * Plays animRemove on the row, then removes the store from the adapter and opens the snackbar,
     * and animReturn plays if the user presses Cancel. Example: swiping row 2 removes it after 300
     * ms. Cancel puts the same store back at index 2, while closing without Cancel sends
     * deleteFavorite with its id.
     */
    private void animateItemRemoval(final View view, final int position, Techniques animRemove, final BaseViewAnimator animReturn) {

        // Read before the animation starts, while position still points at the swiped store.
        final Store store = adapter.getStore(position);

        // The favorite is deleted on the server only if the removal was not undone before the snackbar closed
        final boolean[] isDeleted = new boolean[]{ false };

        YoYo.with(animRemove)
                .duration(300)
                .withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // A one-element array is used because the anonymous callbacks can capture
                        // only effectively final locals, yet both of them must change this flag.
                        isDeleted[0] = true;
                        YoYo.with(Techniques.SlideOutUp)
                                .playOn(view).stop(true);
                        // The store at position is looked up again and removed from the adapter;
                        // if that empties it, the empty text appears.
                        adapter.remove(adapter.getStore(position));
                        if (adapter.getCount() < 1) { emptyText.setVisibility(View.VISIBLE);}

                        snackbar = Snackbar.make(coordinatorLayout, R.string.remove_in_favorite, Snackbar.LENGTH_LONG)
                                .setAction(R.string.cancel, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Clearing the flag stops onDismissed from sending the
                                        // delete; the store goes back into stores at its old index
                                        // before the adapter is told to refresh.
                                        isDeleted[0] = false;
                                        stores.add(position, store);
                                        adapter.notifyDataSetChanged();
                                        YoYo.with(animReturn)
                                                .duration(300)
                                                .playOn(view);
                                        if (adapter.getCount() < 1) { emptyText.setVisibility(View.VISIBLE);} else {emptyText.setVisibility(View.GONE);}
                                    }
                                })
                                .setCallback(new Snackbar.Callback() {
                                    @Override
                                    public void onDismissed(Snackbar snackbar, int event) {
                                        super.onDismissed(snackbar, event);
                                        // This runs however the snackbar closes, including after
                                        // Cancel, so the flag, not the dismiss event, decides
                                        // whether the delete is sent.
                                        if (isDeleted[0]) {
                                            deleteFavorite(store.getId());
                                        }
                                    }
                                })
                                .setActionTextColor(ContextCompat.getColor(getContext(), R.color.blue_mode_buyer));
                        snackbar.show();
                    }
                })
                .playOn(view);
    }
    /**
     * Called from onPause. For each known host type it shows that activity's content again.
     * Other hosts are left untouched.
     */
    private void showHostContent() {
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

    private void hideHostContent() {
        // Mirror of showHostContent: for each of the same five host types, it hides that
        // activity's own content.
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
        // Runs on every pause, not only when the fragment is removed.
        showHostContent();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register in onViewCreated; after this, UpdateStoresFavorites events no
        // longer start a fetch.
        BusHelper.bus.unregister(this);
    }
}
