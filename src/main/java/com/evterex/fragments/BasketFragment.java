/*
 * Shows the user's basket as a sticky-header list, backed by basketObjects and the BasketAdapter
 * built from it. When the view is created, it sends two requests, one for the basket objects and
 * one for shop markers, and each fills its own field when it answers. A tap toggles an item's
 * checked flag, both locally and on the server. A swipe animates the item out and offers undo
 * through a snackbar, and the server delete is sent only when that snackbar closes without undo. A
 * long press offers to delete all checked items. The map button and flag button open
 * MapBasketFragment and DeliverCheckFragment with the current markers or with copies of unchanged
 * items.
 */
package com.evterex.fragments;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.EvterexApplication;
import com.evterex.R;
import com.evterex.SessionManager;
import com.evterex.adapters.BasketAdapter;
import com.evterex.listeners.OnSwipeTouchListener;
import com.evterex.object.MarkerShop;
import com.evterex.object.ObjectBasket;
import com.evterex.rest.DeleteObjectBasketRequest;
import com.evterex.rest.GetMarkersBasketRequest;
import com.evterex.rest.GetObjectsBasketRequest;
import com.evterex.rest.SetStatusObjectBasketRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;
import com.evterex.utils.Logs;
import com.evterex.utils.ReceiveLocation;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BasketFragment extends BaseFragment {

    private CoordinatorLayout coordinatorLayout;
    private FloatingActionButton mapButton;
    private TextView emptyView;
    private ProgressBar progressBar;
    private StickyListHeadersListView listView;
    /**
     * Null until the objects load returns a non-empty list. Undo and bulk delete change this list
     * directly, then call adapter.notifyDataSetChanged to show the change.
     */
    private ArrayList<ObjectBasket> basketObjects;
    /**
     * Null until a markers load returns a non-empty list. Every delete path clears it before
     * reloading.
     */
    private ArrayList<MarkerShop> markers;
    private BasketAdapter adapter;

    /**
     * Holds only the swipe undo snackbar, so scrolling can dismiss it. The long-press snackbar is
     * a local variable and is never stored here.
     */
    private Snackbar snackbar;

    public BasketFragment(){
        super(R.layout.fragment_mode_busket);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState){
        super.onViewCreated(v, savedInstanceState);

        // A screen view is sent only when analytics is enabled and the application provides a
        // tracker.
        if(EvterexApplication.analyticsEnabled) {
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker mTracker = application.getTracker();

            if (mTracker != null) {
                mTracker.setScreenName(this.getResources().getString(R.string.shopping_list_screen));
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        ImageView buttonBack = (ImageView)v.findViewById(R.id.backButton);

        ImageButton flagObjects = (ImageButton) v.findViewById(R.id.flagObjects);
        coordinatorLayout = ((CoordinatorLayout)v.findViewById(R.id.coordinatorLayout));

        mapButton = ((FloatingActionButton)v.findViewById(R.id.basketOpenMap));

        progressBar = ((ProgressBar) v.findViewById(R.id.progressBarBasket));
        emptyView = (TextView) v.findViewById(R.id.listEmpty);
        listView = ((StickyListHeadersListView) v.findViewById(R.id.listObjectsBasket));

        // The two loads run at the same time, and either response may arrive first.
        loadObjectsBasket();

        //создание маркеров
        loadMarkersBasket();

        // One listener instance records the gesture on touch, and onItemClick reads it back to
        // tell a swipe from a plain tap.
        final OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener();

        listView.setOnTouchListener(onSwipeTouchListener);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change dismisses the undo snackbar. Its onDismissed callback
                // then sends the delete for the swiped item, so scrolling ends the chance to undo.
                if(snackbar != null){
                    snackbar.dismiss();
                    snackbar = null;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        flagObjects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only items whose changed value is empty are copied. If every item is changed, an
                // empty list is still passed on. The copy constructor gives DeliverCheckFragment
                // separate objects rather than the ones shown here.
                if(basketObjects != null && !basketObjects.isEmpty()) {
                    final ArrayList<ObjectBasket> objectBasketsClone = new ArrayList<>
                            (basketObjects.size());

                    for(ObjectBasket objectBasket: basketObjects){
                        if(objectBasket.getChanged().equals("")) {
                            objectBasketsClone.add(new ObjectBasket(objectBasket));
                        }
                    }

                    addFragment(DeliverCheckFragment.newInstance(objectBasketsClone));
                } else {
                    showToast(R.string.no_object_deliver);
                }

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A right-to-left swipe slides the row out to the left, and a left-to-right swipe
                // slides it out to the right. Both start the removal with undo.
                if (onSwipeTouchListener.hasSwipeAction()) {
                    if (onSwipeTouchListener.getSwipeAction() == OnSwipeTouchListener.Action.RL) {
                        animateRemoveItem(view, position, Techniques.SlideOutLeft,
                                Techniques.SlideInLeft);
                    }

                    if (onSwipeTouchListener.getSwipeAction() == OnSwipeTouchListener.Action.LR) {
                        animateRemoveItem(view, position, Techniques.SlideOutRight,
                                Techniques.SlideInRight);
                    }

                } else {
                    // The checked flag holds "" or "1". For example, tapping an unchecked row
                    // sends is_checked "1" and sets "1" locally at once, without waiting for the
                    // response. Tapping it again sends "" and clears it.
                    if(adapter.getBasketItem(position).getChecked().equals("")) {
                        setObjectStatus("1", adapter.getBasketItem(position).getId());
                        adapter.getBasketItem(position).setChecked("1");
                        adapter.notifyDataSetChanged();
                    } else {
                        setObjectStatus("", adapter.getBasketItem(position).getId());
                        adapter.getBasketItem(position).setChecked("");
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                // Local variable that hides the field, so the scroll listener never dismisses this
                // snackbar.
                Snackbar snackbar = Snackbar.make(coordinatorLayout,
                        R.string.remove_marks, Snackbar.LENGTH_LONG)
                        .setAction(R.string.delete, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Markers are cleared first so the map cannot open stale shops
                                // while the reload is pending.
                                if(markers != null) {
                                    markers.clear();
                                }

                                // Removing through the iterator allows deletion during the loop.
                                // For example, with A and C checked and B not, two delete requests
                                // go out and only B stays in the list.
                                Iterator<ObjectBasket> basketIterator = basketObjects.iterator();
                                while (basketIterator.hasNext()) {
                                    ObjectBasket objectBasket = basketIterator.next();
                                    if(objectBasket.getChecked().equals("1")){
                                        deleteObjectBasket(objectBasket.getId());
                                        basketIterator.remove();
                                    }
                                }
                                adapter.notifyDataSetChanged();

                                // If the list is empty, the map is hidden. Otherwise markers are
                                // requested again for the items that remain.
                                if(adapter.getCount() < 1){
                                    emptyView.setVisibility(View.VISIBLE);
                                    mapButton.setVisibility(View.GONE);
                                } else {
                                    loadMarkersBasket();
                                }
                            }
                        });

                snackbar.setActionTextColor(
                        ContextCompat.getColor(getContext(), R.color.delete_text));
                snackbar.show();
                // Returning true consumes the long press, so the item click is not also fired.
                return true;
            }
        });

       mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a markers load has returned at least one shop.
                if(markers != null && !markers.isEmpty()){
                    addFragment(MapBasketFragment.newInstance(markers));
                }

            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    private void loadObjectsBasket(){

        Map<String, String> params = new HashMap<>();

        // Position is optional. Without a location, the request goes with no lat and lng
        // parameters.
        LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());

        if (myPosition != null) {
            params.put("lat", String.valueOf(myPosition.latitude));
            params.put("lng", String.valueOf(myPosition.longitude));
        }

        GetObjectsBasketRequest request = new GetObjectsBasketRequest(SessionManager.getToken(),
                params, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                // Only status 200 is handled. A null response or any other code leaves the
                // progress bar showing.
                if (response != null && response.getStatusCode() == 200) {

                    progressBar.setVisibility(View.GONE);

                    if (response.getObjectBaskets() != null && !response.getObjectBaskets().isEmpty()) {
                        emptyView.setVisibility(View.GONE);
                        // Shows the map button only when the list is not empty.
                        mapButton.setVisibility(View.VISIBLE); //показ карты при непустом списке
                        basketObjects = response.getObjectBaskets();
                        // A new adapter is built around basketObjects on each successful load.
                        adapter = new BasketAdapter(getContext(), R.layout.item_basket,
                                basketObjects); //инициализация адаптера
                        listView.setAdapter(adapter);
                    }else{
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null networkResponse means no HTTP response arrived at all, so the connection
                // dialog is shown instead of a server error.
                if(error.networkResponse == null) {
                    showNetworkError();
                }

                // Error text is read from the static ApiHelper.errorMessage. The main message and
                // each listed error are shown as separate toasts.
                if(ApiHelper.errorMessage.getMessage() != null) {
                    String errorText = ApiHelper.errorMessage.getMessage();
                    showToast(errorText);
                }
                if(ApiHelper.errorMessage.getErrors() != null){
                    for (String errorText: ApiHelper.errorMessage.getErrors()) {
                        showToast(errorText);
                    }
                }
            }
        });
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    private void loadMarkersBasket(){
        Map<String, String> params = new HashMap<>();

        LatLng myPosition = ReceiveLocation.getCurrentLocation(getActivity());

        if (myPosition != null) {
            params.put("lat", String.valueOf(myPosition.latitude));
            params.put("lng", String.valueOf(myPosition.longitude));
        }

        GetMarkersBasketRequest request = new GetMarkersBasketRequest(SessionManager.getToken(),
                params, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if (response != null && response.getStatusCode() == 200) {
                    // An empty or failed response leaves markers as it was. After a delete cleared
                    // it, it stays empty, and the map button does nothing.
                    if(response.getMarkerShops() != null && !response.getMarkerShops().isEmpty()) {
                        markers = response.getMarkerShops();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error.networkResponse == null) {
                    showNetworkError();
                }

                if(ApiHelper.errorMessage.getMessage() != null) {
                    String errorText = ApiHelper.errorMessage.getMessage();
                    showToast(errorText);
                }
                if(ApiHelper.errorMessage.getErrors() != null){
                    for (String errorText: ApiHelper.errorMessage.getErrors()) {
                        showToast(errorText);
                    }
                }
            }
        });
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    private void setObjectStatus(String status, String id){

        Map<String, String> params = new HashMap<>();
        // status is "1" to mark the item checked and "" to unmark it, matching the local checked
        // flag.
        params.put("is_checked", status);

        SetStatusObjectBasketRequest request = new SetStatusObjectBasketRequest(SessionManager.getToken(), id,
                params, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if (response != null && response.getStatusCode() == 200) {

                    Logs.debug("set status");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error.networkResponse == null) {
                    showNetworkError();
                }

                if(ApiHelper.errorMessage.getMessage() != null) {
                    String errorText = ApiHelper.errorMessage.getMessage();
                    showToast(errorText);
                }
                if(ApiHelper.errorMessage.getErrors() != null){
                    for (String errorText: ApiHelper.errorMessage.getErrors()) {
                        showToast(errorText);
                    }
                }
            }
        });
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    private void deleteObjectBasket(String id){

        DeleteObjectBasketRequest request = new DeleteObjectBasketRequest(SessionManager.getToken(), id,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        // Only 204 counts as success. The bus event tells any subscriber to update
                        // the basket item count.
                        if (response != null && response.getStatusCode() == 204) {
                            BusHelper.bus.post(new BusHelper.UpdateCountObjectBasket(true));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error.networkResponse == null) {
                    showNetworkError();
                }

                if(ApiHelper.errorMessage.getMessage() != null) {
                    String errorText = ApiHelper.errorMessage.getMessage();
                    showToast(errorText);
                }
                if(ApiHelper.errorMessage.getErrors() != null){
                    for (String errorText: ApiHelper.errorMessage.getErrors()) {
                        showToast(errorText);
                    }
                }
            }
        });
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Plays animRemove on the row, then takes the item out of the adapter and shows an undo
     * snackbar. It plays animReturn on the same view if the user undoes.
     */
    private void animateRemoveItem(final View view, final int position, Techniques animRemove,
                                   final Techniques animReturn){

        // The item is captured before the animation and removed by identity, because after another
        // removal the position refers to a different item.
        final ObjectBasket objectBasket = adapter.getBasketItem(position);
        // Held in a one-element array so the nested callbacks can change it. It is true only
        // between the end of the slide-out and an undo.
        final boolean[] isDeleted = {false};

        YoYo.with(animRemove).duration(300).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Set only after the slide-out finishes, so the removal and snackbar follow the
                // animation.
                isDeleted[0] = true;

                //удаление
                YoYo.with(Techniques.SlideOutUp).playOn(view).stop(true); //Расчищает все анимации

                // Hides the empty view and map state below only when this was the last item.
                adapter.remove(objectBasket);

                if(adapter.getCount() < 1){
                    emptyView.setVisibility(View.VISIBLE);
                    mapButton.setVisibility(View.GONE);
                }

                snackbar = Snackbar.make(coordinatorLayout,
                        R.string.remove_in_basket, Snackbar.LENGTH_LONG)
                        .setAction(R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //возврат
                                isDeleted[0] = false;
                                // Reinserts at the original index. For example, an item swiped
                                // from position 2 of 5 returns to position 2 once the list is back
                                // to 5 items.
                                basketObjects.add(position, objectBasket);
                                adapter.notifyDataSetChanged();
                                // The same row view is animated back in after the adapter refresh.
                                YoYo.with(animReturn).duration(300).playOn(view);

                                if(adapter.getCount() < 1){
                                    emptyView.setVisibility(View.VISIBLE);
                                    mapButton.setVisibility(View.GONE);
                                } else {
                                    emptyView.setVisibility(View.GONE);
                                    mapButton.setVisibility(View.VISIBLE);
                                }
                            }
                        })
                        .setCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                super.onDismissed(snackbar, event);
                                // onDismissed runs on every close, including timeout, scroll and
                                // the undo action. Undo has already set the flag to false, so the
                                // server delete and marker reload happen only when the snackbar
                                // closes without undo.
                                if (isDeleted[0]) {
                                    if (markers != null) {
                                        markers.clear();
                                    }
                                    deleteObjectBasket(objectBasket.getId());
                                    loadMarkersBasket();
                                }

                            }
                        });

                snackbar.setActionTextColor(ContextCompat.getColor(getContext(),
                        R.color.blue_mode_buyer));
                snackbar.show();

            }
        }).playOn(view);

    }

}
