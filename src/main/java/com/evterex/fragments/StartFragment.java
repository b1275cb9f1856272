/*
 * Builds the start screen: it reports a screen view to analytics when enabled, wires the search
 * field, drawer button and navigation tiles, and shows badges for new discounts and new sales. The
 * two badge loaders run once when the view is created if notifications are on, and again each time
 * the event bus posts UpdateNewDiscount or UpdateSales. Each loader queues a tagged Volley request
 * whose success listener updates its badge and whose error listener shows toasts from the shared
 * ApiHelper.errorMessage. The bus registration made in onViewCreated is removed in onDestroyView,
 * so bus events reach the fragment only between those two calls.
 */
package com.evterex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.EvterexApplication;
import com.evterex.ListProductActivity;
import com.evterex.R;
import com.evterex.SearchActivity;
import com.evterex.SessionManager;
import com.evterex.rest.GetCountSalesNewRequest;
import com.evterex.rest.GetNewDiscountsRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.otto.Subscribe;

public class StartFragment extends BaseFragment {
    /**
     * Shared by the search button, the editor action and the navigation listeners, which clear its
     * focus before leaving the screen.
     */
    private EditText searchText;
    /**
     * Badge views written from the asynchronous response listeners of getNewDiscount and
     * getCountSalesNew.
     */
    private TextView countDiscounts, newSaleText;

    public StartFragment() {
        super(R.layout.fragment_start_screen);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Analytics runs only when the application flag is on and a tracker exists; the screen
        // name comes from a string resource.
        if (EvterexApplication.analyticsEnabled) {
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker tracker = application.getTracker();
            if (tracker != null) {
                tracker.setScreenName(getResources().getString(R.string.start_screen));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
        // Registration comes before the direct badge loads below, so later UpdateNewDiscount and
        // UpdateSales posts refresh the same badges.
        BusHelper.bus.register(this);
        final ImageView buttonSale = (ImageView) view.findViewById(R.id.imageButtonSale);

        final ImageView buttonMap = (ImageView) view.findViewById(R.id.buttonMap);
        ImageView buttonObject = (ImageView) view.findViewById(R.id.buttonObject);
        ImageView buttonDiscount = (ImageView) view.findViewById(R.id.buttonDiscount);
        final ImageView buttonShoppingList = (ImageView) view.findViewById(R.id.imageButtonShoppingList);
        ImageView buttonListProduct = (ImageView) view.findViewById(R.id.buttonListProduct);
        ImageButton menuButton = (ImageButton) view.findViewById(R.id.menuButton);
        final ImageView imageHomeHelp = (ImageView) view.findViewById(R.id.imageHomeHelp);
        searchText = (EditText) view.findViewById(R.id.editTextSearch);
        ImageView searchButton = (ImageView) view.findViewById(R.id.searchButton);
        countDiscounts = (TextView) view.findViewById(R.id.countDiscounts);
        newSaleText = (TextView) view.findViewById(R.id.textNewSale);

        // The loaders are called directly with a null event; this is allowed because neither
        // handler reads its event argument.
        if (SessionManager.getNotification()) {
            getNewDiscount(null);
            getCountSalesNew(null);
        }

        // The help overlay stays visible until it is tapped once; the tap stores the flag in
        // SessionManager, so it stays hidden on later visits.
        if (!SessionManager.getHomeHelp()) {
            imageHomeHelp.setVisibility(View.VISIBLE);
        } else {
            imageHomeHelp.setVisibility(View.GONE);
        }

        imageHomeHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SessionManager.setHomeHelp(true);
                imageHomeHelp.setVisibility(View.GONE);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text must be at least two characters long, which the length check
                // alone already guarantees: " a " trims to "a" and shows the refine-search toast,
                // while "ab" opens SearchActivity. The extra carries the untrimmed text.
                if (!searchText.getText().toString().trim().equals("") && searchText.getText().
                        toString().trim().length() > 1) {
                    searchText.clearFocus();
                    hideKeyboard(v);
                    Intent i = new Intent(getActivity(), SearchActivity.class);
                    i.putExtra("search_text", searchText.getText().toString());
                    startActivity(i);
                    // Clearing after startActivity leaves the field empty when the user returns to
                    // this screen.
                    searchText.getText().clear();
                } else {
                    showToast(R.string.refine_search);
                }
            }
        });

        // Applies the same two-character rule as the search button, but only for the IME search
        // action. It returns true for every action, so the fragment consumes all editor actions.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!searchText.getText().toString().trim().equals("") && searchText.getText().
                            toString().trim().length() > 1) {
                        searchText.clearFocus();
                        hideKeyboard(v);
                        Intent i = new Intent(getActivity(), SearchActivity.class);
                        i.putExtra("search_text", searchText.getText().toString());
                        startActivity(i);
                        searchText.getText().clear();
                    } else {
                        showToast(R.string.refine_search);
                    }
                }
                return true;
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is looked up in the hosting activity, so that activity's layout must
                // contain drawer_layout. Both branches clear focus and hide the keyboard so the
                // keyboard does not stay over the drawer.
                DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                    searchText.clearFocus();
                    hideKeyboard(v);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                    searchText.clearFocus();
                    hideKeyboard(v);
                }
            }
        });

        buttonMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(new MapOverallFragment());
            }
        });

        buttonObject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(new ObjectFragment());
                searchText.clearFocus();
                hideKeyboard(v);
            }
        });

        // Discounts and the basket below require a logged-in session; otherwise a login prompt is
        // shown with a section title and an explanation string.
        buttonDiscount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SessionManager.isLoggedIn()) {
                    addFragment(new DiscountsFragment());
                    searchText.clearFocus();
                    hideKeyboard(v);
                } else {
                    showLoginPrompt(getContext().getResources().getString(R.string.discounts), getContext().getResources().getString(R.string.discount_register));
                }
            }
        });

        buttonSale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(new StoreWithSalesFragment());
                searchText.clearFocus();
                hideKeyboard(v);
            }
        });

        buttonShoppingList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SessionManager.isLoggedIn()) {
                    addFragment(new BasketFragment());
                    searchText.clearFocus();
                    hideKeyboard(v);
                } else {
                    showLoginPrompt(getContext().getResources().getString(R.string.basket), getContext().getResources().getString(R.string.basket_register));
                }
            }
        });

        // The product list opens as a separate activity rather than through addFragment.
        buttonListProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                Intent i = new Intent(getActivity(), ListProductActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * Called by the bus on UpdateNewDiscount and directly from onViewCreated. Only a status 200
     * response changes the badge: null or "0" clears and hides it, and any other string is shown
     * as is (for example "5" shows 5). Other statuses leave the badge unchanged.
     */
    @Subscribe
    public void getNewDiscount(BusHelper.UpdateNewDiscount event) {
        GetNewDiscountsRequest request = new GetNewDiscountsRequest(SessionManager.getToken(),
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        if (response != null) {
                            if (response.getStatusCode() == 200) {
                                String number = response.getNewDiscountCount();
                                if (number != null && !number.equals("0")) {
                                    countDiscounts.setText(response.getNewDiscountCount());
                                    countDiscounts.setVisibility(View.VISIBLE);
                                } else {
                                    countDiscounts.setText("");
                                    countDiscounts.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null networkResponse means no HTTP answer arrived, so the generic network
                // error is shown. Whatever message and error list ApiHelper.errorMessage holds are
                // then each shown as a toast.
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

        // The request is tagged through BaseFragment before it is queued.
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    /**
     * Called by the bus on UpdateSales and directly from onViewCreated. It works like
     * getNewDiscount, except that a null or "0" count only hides the badge and leaves its old text
     * in place.
     */
    @Subscribe
    public void getCountSalesNew(BusHelper.UpdateSales event) {
        GetCountSalesNewRequest request = new GetCountSalesNewRequest(SessionManager.getToken(),
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        if (response != null) {
                            if (response.getStatusCode() == 200) {
                                String number = response.getNewSalesCount();
                                if (number != null && !number.equals("0")) {
                                    newSaleText.setText(number);
                                    newSaleText.setVisibility(View.VISIBLE);
                                } else {
                                    newSaleText.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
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
     * Pairs with the registration in onViewCreated, so events posted after the view is gone do not
     * touch its destroyed views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BusHelper.bus.unregister(this);
    }
}
