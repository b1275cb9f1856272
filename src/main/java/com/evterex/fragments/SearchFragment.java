/*
 * Hosts the search screen: a text box, a basket counter and a tabbed ViewPager whose five pages
 * each run a search for the typed text. The text starts from the "search_text" argument.
 * setupViewPager passes it to every page through that page's newInstance arguments, so a new query
 * means rebuilding the whole adapter. While its view exists, the fragment is registered on the
 * Otto bus and reacts to events from its pages: clearing the box's focus, switching tabs and
 * refreshing the basket count. The fragment's tag picks the first tab shown, and the basket count
 * is fetched only for a logged-in session.
 */
package com.evterex.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.EvterexApplication;
import com.evterex.R;
import com.evterex.SessionManager;
import com.evterex.adapters.ViewPagerBuyerSearchAdapter;
import com.evterex.rest.GetCountObjectBasketRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.otto.Subscribe;

public class SearchFragment extends BaseFragment {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * setupViewPager reads this box each time it builds the pages, so its text is the query every
     * page receives.
     */
    private EditText searchInput;
    /**
     * Shows the count string returned by getCountObjectBasket; for a logged-out user it is made
     * INVISIBLE, which keeps its place in the layout.
     */
    private TextView basketCount;

    public SearchFragment() {
        super(R.layout.fragment_search);
    }

    /**
     * Create an instance of this fragment, setting its arguments on the way.
     * @param textSearch параметр поиска
     */
    public static SearchFragment newInstance(String textSearch) {
        // Stored under "search_text", the same key onViewCreated reads back to prefill the box.
        Bundle args = new Bundle();
        args.putString("search_text", textSearch);
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //fragment-specific implementation of view elements

        if (EvterexApplication.analyticsEnabled) {
            // Runs only while analytics is enabled; the screen view is sent under the
            // search_screen name and is skipped if the application has no tracker.
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker tracker = application.getTracker();
            if (tracker != null) {
                tracker.setScreenName(getResources().getString(R.string.search_screen));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        // Registered here and unregistered in onDestroyView, so the @Subscribe methods below are
        // called only while this view exists.
        BusHelper.bus.register(this);

        searchInput = (EditText) view.findViewById(R.id.textSearch);

        ImageView imageBackButtonBuyer = (ImageView) view.findViewById(R.id.imageBackButtonBuyer);

        ImageView basket = (ImageView) view.findViewById(R.id.basket);

        ImageView clearTextSearch = (ImageView) view.findViewById(R.id.clearTextSearch);

        final ImageView imageSearchHelp = (ImageView) view.findViewById(R.id.imageSearchHelp);
        basketCount = (TextView) view.findViewById(R.id.countObjectBasket);

        viewPager = (ViewPager) view.findViewById(R.id.viewpagerSearch);

        tabLayout = (TabLayout) view.findViewById(R.id.tabsSearch);

        // The box must be prefilled before setupViewPager runs below, because the pages take their
        // query from the box at build time.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            String textSearch = bundle.getString("search_text");
            searchInput.setText(textSearch);
        }

        // The help overlay shows until the user taps it once; the tap stores the flag in
        // SessionManager, so it stays hidden on later visits too.
        if (!SessionManager.getSearchHelp()) {
            imageSearchHelp.setVisibility(View.VISIBLE);
        } else {
            imageSearchHelp.setVisibility(View.GONE);
        }
        imageSearchHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionManager.setSearchHelp(true);
                imageSearchHelp.setVisibility(View.GONE);
            }
        });

        // Passing null is fine because getCountObjectBasket never reads its event argument; the
        // bus calls the same method later on UpdateCountObjectBasket.
        if (SessionManager.isLoggedIn()) {
            getCountObjectBasket(null);
        } else {
            basketCount.setVisibility(View.INVISIBLE);
        }

        // With five pages, a limit of 5 keeps all of them retained rather than destroyed when they
        // scroll off screen.
        viewPager.setOffscreenPageLimit(5);
        setupViewPager(viewPager);
        // setupWithViewPager builds the tabs from the adapter's page titles, so it has to follow
        // setupViewPager.
        tabLayout.setupWithViewPager(viewPager);

        // A tag of "store" opens tab 2, the objects page, and any other non-null tag opens tab 3,
        // sales; with no tag the first tab stays selected. When a tab is selected this way, the
        // box also gets focus and toggleKeyboard is called.
        if (getTag() != null) {
            if (getTag().equals("store")) {
                TabLayout.Tab tab = tabLayout.getTabAt(2);
                if (tab != null) {
                    tab.select();
                    searchInput.requestFocus();
                    toggleKeyboard();
                }
            } else {
                TabLayout.Tab tab = tabLayout.getTabAt(3);
                if (tab != null) {
                    tab.select();
                    searchInput.requestFocus();
                    toggleKeyboard();
                }
            }
        }

        clearTextSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the box does not run a new search; the pages keep their old results
                // until the next search action.
                searchInput.getText().clear();
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action starts a search, but the listener returns true for
                // every action, so it consumes all of them.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // The trimmed query needs at least two characters: "  a " trims to "a", which
                    // has length 1, so it only shows the refine_search toast.
                    if (searchInput.getText().toString().trim().equals("") || searchInput.getText().toString().trim().length() <= 1) {
                        showToast(R.string.refine_search);
                    } else {
                        hideKeyboard(v);
                        searchInput.clearFocus();
                        // The current tab index is saved first, because the new adapter opens on
                        // the first page.
                        int index = viewPager.getCurrentItem();

                        // Removing the old adapter and building a new one gives every page a fresh
                        // fragment made with the current text. The pages read their query only
                        // from their arguments, so this rebuild is how a new query reaches them.
                        viewPager.setAdapter(null);
                        setupViewPager(viewPager);
                        tabLayout.setupWithViewPager(viewPager);

                        // Returns the user to the tab they were on, now showing results for the
                        // new query.
                        TabLayout.Tab tab = tabLayout.getTabAt(index);
                        if (tab != null) {
                            tab.select();
                        }
                    }
                }
                return true;
            }
        });

        basket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                searchInput.clearFocus();
                // A logged-out user gets a login prompt titled with the basket string instead of
                // opening the basket screen.
                if (!SessionManager.isLoggedIn()) {
                    String titleLoginPrompt = getContext().getResources().getString(R.string.basket);
                    String messageLoginPrompt = getContext().getResources().getString(R.string.basket_register);
                    showLoginPrompt(titleLoginPrompt, messageLoginPrompt);
                } else {
                    BasketFragment basketFragment = new BasketFragment();
                    addFragment(basketFragment);
                }

            }
        });

        imageBackButtonBuyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                getActivity().onBackPressed();
            }
        });
    }

    //вью пейджер
    private void setupViewPager(ViewPager viewPager) {
        // The page order fixes the tab indices that selectTab and the tag handling in
        // onViewCreated rely on.
        ViewPagerBuyerSearchAdapter adapter = new ViewPagerBuyerSearchAdapter(getActivity().getSupportFragmentManager());
        // Every page receives the same current text, and the pages are added to the activity's
        // fragment manager. In order, indices 0 to 4 are all, products, objects, sales and
        // categories.
        adapter.addPage(SearchAllFragment.newInstance(searchInput.getText().toString()), getResources().getString(R.string.all));
        adapter.addPage(SearchProductsFragment.newInstance(searchInput.getText().toString()), getResources().getString(R.string.products));
        adapter.addPage(SearchStoresFragment.newInstance(searchInput.getText().toString()), getResources().getString(R.string.objects));
        adapter.addPage(SearchSalesFragment.newInstance(searchInput.getText().toString()), getResources().getString(R.string.sales));
        adapter.addPage(SearchCategoryFragment.newInstance(searchInput.getText().toString()), getResources().getString(R.string.categories));

        viewPager.setAdapter(adapter);
    }

    /**
     * The result pages post this when they open a detail screen or a map, so the box loses focus.
     */
    @Subscribe
    public void clearSearchFocus(BusHelper.ClearFocusEditText event) {
        searchInput.clearFocus();
    }

    /**
     * Values 1 to 4 select the tab with the same index; 0 or any other value leaves the current
     * selection unchanged.
     */
    @Subscribe
    public void selectTab(BusHelper.SetTabSelected setTabSelected) {
        switch (setTabSelected.selected) {
            case 1:
                TabLayout.Tab tab = tabLayout.getTabAt(1);
                if (tab != null) {
                    tab.select();
                }
                break;
            case 2:
                TabLayout.Tab tabStore = tabLayout.getTabAt(2);
                if (tabStore != null) {
                    tabStore.select();
                }
                break;
            case 3:
                TabLayout.Tab tabSale = tabLayout.getTabAt(3);
                if (tabSale != null) {
                    tabSale.select();
                }
                break;
            case 4:
                TabLayout.Tab tabCategory = tabLayout.getTabAt(4);
                if (tabCategory != null) {
                    tabCategory.select();
                }
                break;
        }
    }

    @Subscribe
    public void getCountObjectBasket(BusHelper.UpdateCountObjectBasket update) {
        // Sends the session token. On a 200 reply with a non-null count, the count string is shown
        // as it is; any other successful reply leaves the old text in place.
        GetCountObjectBasketRequest request = new GetCountObjectBasketRequest(
                SessionManager.getToken(),
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        if (response != null && response.getStatusCode() == 200) {

                            String countObjectBasket = response.getObjectBasketCount();
                            if (countObjectBasket != null) {
                                basketCount.setText(countObjectBasket);
                            }

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A VolleyError with no networkResponse means no HTTP reply arrived, so
                        // the generic network error is shown. After that, the shared
                        // ApiHelper.errorMessage is shown: its general message first, then each
                        // listed error as its own toast.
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
        // The request is passed through addRequestTag before it joins the shared ApiHelper queue.
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onViewCreated, so the bus stops calling a fragment whose
        // views are gone.
        BusHelper.bus.unregister(this);
    }

}
