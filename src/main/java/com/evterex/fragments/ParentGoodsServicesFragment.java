/*
 * Hosts three tabs of goods and services for one shop (food, non-food, services), each page built
 * with the shop id and a category query suffix. The filter icon opens FilterGoodsServicesFragment
 * for the current tab with that tab's stored list. Otto events carrying an updated list rebuild
 * that tab's suffix from the checked entries and then recreate the whole pager, reselecting the
 * reported tab. The three lists and three suffix strings are shared state read by setupViewPager,
 * so every rebuild picks up the latest filters.
 */
package com.evterex.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evterex.EvterexApplication;
import com.evterex.R;
import com.evterex.adapters.ViewPagerBuyerGoodsServicesAdapter;
import com.evterex.object.GoodsServicesStore;
import com.evterex.utils.BusHelper;
import com.evterex.utils.Logs;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ParentGoodsServicesFragment extends BaseFragment {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private String shopId;

    /**
     * These lists stay null until the matching bus event arrives, and the filter icon passes them
     * unchanged, so the first filter screen for a tab receives null.
     */
    private ArrayList<GoodsServicesStore> foodStores;
    private ArrayList<GoodsServicesStore> nonFoodStores;
    private ArrayList<GoodsServicesStore> servicesStores;

    /**
     * These are the default suffixes; each update handler rebuilds its suffix from the checked
     * entries and falls back to the same value when none is checked.
     */
    private String foodFilter = "&categories[]=4";
    private String nonFoodFilter = "&categories[]=128";
    private String servicesFilter = "&categories[]=300";


    public ParentGoodsServicesFragment(){
        super(R.layout.fragment_parent_goods_services);
    }

    /**
     * idForOpenGoodsServices is the tab index selected first, matching the page order in
     * setupViewPager: 0 food, 1 non-food, 2 services.
     */
    public static ParentGoodsServicesFragment newInstance(String storeId, int idForOpenGoodsServices) {
        Bundle params = new Bundle();
        params.putString("shop_id", storeId);
        params.putInt("id_for_open_goods_services", idForOpenGoodsServices);
        ParentGoodsServicesFragment fragment = new ParentGoodsServicesFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BusHelper.bus.register(this);
        if (EvterexApplication.analyticsEnabled) {
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker mTracker = application.getTracker();
            if (mTracker != null) {
                mTracker.setScreenName(getResources().getString(R.string.goods_and_services_screen));
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        TextView textBar = (TextView) view.findViewById(R.id.textBar);
        ImageView imageBackButton = (ImageView) view.findViewById(R.id.imageBackButtonBuyer);
        ImageView buttonFilter = (ImageView) view.findViewById(R.id.buttonFilter);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // With no arguments the food tab, index 0, stays selected.
        int idForOpenGoodsServices = 0;

        Bundle extras = getArguments();
        if (extras != null) {
            shopId = extras.getString("shop_id");
            idForOpenGoodsServices = extras.getInt("id_for_open_goods_services");
        }

        textBar.setText(R.string.goods_service);

        // The adapter must be set before setupWithViewPager, because the tabs are created from the
        // adapter's pages and titles.
        setupViewPager(viewPager);

        tabLayout.setupWithViewPager(viewPager);
        // getTabAt returns null for an index outside the tab count, so an invalid index keeps the
        // default tab.
        TabLayout.Tab tab = tabLayout.getTabAt(idForOpenGoodsServices);
        if (tab != null) {
            tab.select();
        }

        buttonFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The positions match the page order added in setupViewPager; any other position
                // opens nothing.
                switch (tabLayout.getSelectedTabPosition()) {
                    case 0:
                        addFragment(FilterGoodsServicesFragment.newInstance(tabLayout.getSelectedTabPosition(), shopId, foodStores));
                        break;
                    case 1:
                        addFragment(FilterGoodsServicesFragment.newInstance(tabLayout.getSelectedTabPosition(), shopId, nonFoodStores));
                        break;
                    case 2:
                        addFragment(FilterGoodsServicesFragment.newInstance(tabLayout.getSelectedTabPosition(), shopId, servicesStores));
                        break;
                }
            }
        });

        imageBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BusHelper.bus.unregister(this);
    }


    private void setupViewPager(ViewPager viewPager) {
        // The pages are created from the current filter fields, which is why refreshTabs rebuilds
        // the adapter instead of updating the existing pages.
        ViewPagerBuyerGoodsServicesAdapter adapter = new ViewPagerBuyerGoodsServicesAdapter(getActivity().getSupportFragmentManager());
        adapter.addPage(FoodFragment.newInstance(shopId, foodFilter), getResources().getString(R.string.food));
        adapter.addPage(NonFoodFragment.newInstance(shopId, nonFoodFilter), getResources().getString(R.string.non_food));
        adapter.addPage(ServicesFragment.newInstance(shopId, servicesFilter), getResources().getString(R.string.services));
        viewPager.setAdapter(adapter);
    }

    @Subscribe
    public void updateFilterFood(BusHelper.UpdateFilterFood filterFood) {
        foodStores = filterFood.filters;
        foodFilter = "";
        // Starts at index 1, so the first list entry never enters the query; e.g. entries [any, 7
        // checked, 9 unchecked, 12 checked] give "&categories[]=7&categories[]=12".
        for (int i = 1; i < foodStores.size(); i++) {
            if (foodStores.get(i).getFilterStatus()) {
                String category = "&categories[]=" + foodStores.get(i).getId();
                foodFilter += category;
            }
        }

        // An empty result means nothing past the first entry was checked, so the default food
        // category is restored.
        if (foodFilter.equals("")) {
            foodFilter = "&categories[]=4";
        }
        Logs.error(foodFilter);
        refreshTabs(filterFood.tabSelected);
    }

    @Subscribe
    public void updateFilterNonFood(BusHelper.UpdateFilterNonFood filterNonFood) {
        nonFoodStores = filterNonFood.filters;
        nonFoodFilter = "";
        // Same construction as for food, also skipping the first entry.
        for (int i = 1; i < nonFoodStores.size(); i++) {
            if (nonFoodStores.get(i).getFilterStatus()) {
                String category = "&categories[]=" + nonFoodStores.get(i).getId();
                nonFoodFilter += category;
            }
        }
        // Restores the default non-food category when nothing is checked.
        if (nonFoodFilter.equals("")) {
            nonFoodFilter = "&categories[]=128";
        }
        refreshTabs(filterNonFood.tabSelected);
    }

    @Subscribe
    public void updateFilterServices(BusHelper.UpdateFilterServices filterServices) {
        servicesStores = filterServices.filters;
        servicesFilter = "";
        // Same construction again, also skipping the first entry.
        for (int i = 1; i < servicesStores.size(); i++) {
            if (servicesStores.get(i).getFilterStatus()) {
                String category = "&categories[]=" + servicesStores.get(i).getId();
                servicesFilter += category;
            }
        }
        // Restores the default services category when nothing is checked.
        if (servicesFilter.equals("")) {
            servicesFilter = "&categories[]=300";
        }
        Logs.error("f "+servicesStores.size());
        Logs.error("c "+servicesFilter);
        refreshTabs(filterServices.tabSelected);
    }

    /**
     * Posting to the tab layout runs the rebuild later on the UI thread, after the current bus
     * dispatch finishes; clearing the adapter first detaches the old pages before new ones are
     * created, and the tabs are then rebuilt and the given tab reselected if it exists.
     */
    private void refreshTabs(final int tabSelected) {
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setAdapter(null);
                setupViewPager(viewPager);
                tabLayout.setupWithViewPager(viewPager);
                TabLayout.Tab tab = tabLayout.getTabAt(tabSelected);
                if (tab != null) {
                    tab.select();
                }
            }
        });
    }
}
