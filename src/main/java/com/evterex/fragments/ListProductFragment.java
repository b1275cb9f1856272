/*
 * Shows a tabbed product list in which each tab is a category page, chosen by a map of category
 * flags. On view creation it may report a screen view to analytics and registers on the event bus.
 * It then sets every flag on, builds the pager adapter and links the tab strip to the pager. The
 * filter button opens a filter screen that receives the current flags. When an update event
 * arrives over the bus, the flags are replaced, the adapter is rebuilt and the tab strip is
 * resized to either fill the width or scroll. Bus registration in onViewCreated is paired with
 * unregistration in onDestroyView.
 */
package com.evterex.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evterex.EvterexApplication;
import com.evterex.R;
import com.evterex.adapters.ViewPagerListProductAdapter;
import com.evterex.utils.BusHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

public class ListProductFragment extends BaseFragment {
    /**
     * Category flags keyed by name. setupAdapter reads them to decide which tabs exist, and the
     * same map instance is handed to the filter screen. An update event replaces the whole
     * reference rather than changing entries.
     */
    private HashMap<String, Boolean> filters = new HashMap<>();

    private ViewPager productViewPager;
    private TabLayout tabLayout;

    public ListProductFragment() {
        super(R.layout.fragment_parent_list_product);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (EvterexApplication.analyticsEnabled) {
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker tracker = application.getTracker();
            if (tracker != null) {
                tracker.setScreenName(getResources().getString(R.string.list_product_screen));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        // Registered here so updateFilterListProduct receives events. It must be undone in
        // onDestroyView, or the bus would keep calling a fragment whose views are gone.
        BusHelper.bus.register(this);

        ImageView backButton = (ImageView) view.findViewById(R.id.imageBackButtonBuyer);
        ImageView filterButton = (ImageView) view.findViewById(R.id.buttonFilter);

        productViewPager = (ViewPager) view.findViewById(R.id.viewpagerListProduct);
        tabLayout = (TabLayout) view.findViewById(R.id.tabsListProduct);

        // The flags have to be filled before setupAdapter runs, because it unboxes the result of
        // every lookup.
        enableAllFilters(filters);
        setupAdapter(productViewPager);

        // Tabs are created from the adapter's page titles, so the adapter must already be set at
        // this point.
        tabLayout.setupWithViewPager(productViewPager);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the filter screen with the current flag map as its starting state.
                addFragment(ListProductFilterFragment.newInstance(filters));
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the register call in onViewCreated, so each view lifetime has exactly one
        // registration.
        BusHelper.bus.unregister(this);
    }

    /**
     * Called by the bus for each UpdateFilterListProduct event, and an event whose filter is null
     * is ignored. Otherwise the tab strip is first widened to WRAP_CONTENT, which happens
     * synchronously at the bottom of this block. A first post then rebuilds the pages, and a
     * second, nested post picks the tab mode from the measured width.
     */
    @Subscribe
    public void updateFilterListProduct(BusHelper.UpdateFilterListProduct updateFilter) {
        if (updateFilter.filter != null) {
            filters = updateFilter.filter;

            // Runs after the WRAP_CONTENT change below has been laid out; the new tabs are then
            // measured at their natural width rather than the old fixed width.
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    // The old adapter is dropped before a fresh one is built from the new flags.
                    // The tab strip is then relinked so that its tabs match the new set of pages.
                    productViewPager.setAdapter(null);
                    setupAdapter(productViewPager);
                    tabLayout.setupWithViewPager(productViewPager);

                    // The width is read once the new tabs have been laid out, not the old ones.
                    tabLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            // Stretch tabs over the whole width when they fit, otherwise let
                            // them scroll
                            int tabWidth = tabLayout.getWidth();
                            int displayWidth = getContext().getResources().getDisplayMetrics().widthPixels;

                            // A strip exactly as wide as the screen falls into the scrollable
                            // branch. For example, on a 1080 px display a 600 px strip switches to
                            // fixed mode and MATCH_PARENT, while a 1400 px strip becomes
                            // scrollable and keeps WRAP_CONTENT.
                            if (tabWidth < displayWidth) {
                                tabLayout.setTabMode(TabLayout.MODE_FIXED);
                                ViewGroup.LayoutParams layoutParams = tabLayout.getLayoutParams();
                                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                tabLayout.setLayoutParams(layoutParams);
                            } else {
                                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                                ViewGroup.LayoutParams layoutParams = tabLayout.getLayoutParams();
                                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                tabLayout.setLayoutParams(layoutParams);
                            }
                        }
                    });
                }
            });

            // These lines run right away, before either posted runnable, so the rebuild always
            // starts from a wrap-content strip.
            ViewGroup.LayoutParams layoutParams = tabLayout.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            tabLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * The page with id "0" is always added first. After it comes one page per true flag, in the
     * fixed order below, so tab positions shift whenever a flag is off. The "all" flag is not read
     * here, and every key tested must be present in the map, since each result is unboxed to a
     * boolean.
     */
    private void setupAdapter(ViewPager viewPager) {
        // The adapter is given the activity's fragment manager, and a new adapter is made on every
        // call.
        ViewPagerListProductAdapter adapter = new ViewPagerListProductAdapter(getActivity().getSupportFragmentManager());

        adapter.addPage(ListProductChildrenFragment.newInstance("0"), getResources().getString(R.string.all));
        if(filters.get("food"))
            adapter.addPage(ListProductChildrenFragment.newInstance("1"), getResources().getString(R.string.object_food));
        if(filters.get("auto"))
            adapter.addPage(ListProductChildrenFragment.newInstance("2"), getResources().getString(R.string.object_auto));
        if(filters.get("medicine"))
            adapter.addPage(ListProductChildrenFragment.newInstance("3"), getResources().getString(R.string.object_medicine));
        if(filters.get("finance"))
            adapter.addPage(ListProductChildrenFragment.newInstance("4"), getResources().getString(R.string.object_finance));
        if(filters.get("housing"))
            adapter.addPage(ListProductChildrenFragment.newInstance("5"), getResources().getString(R.string.object_housing));
        if(filters.get("entertainment"))
            adapter.addPage(ListProductChildrenFragment.newInstance("6"), getResources().getString(R.string.object_entertainment));
        if(filters.get("transport"))
            adapter.addPage(ListProductChildrenFragment.newInstance("7"), getResources().getString(R.string.object_transport_full));
        if(filters.get("beauty"))
            adapter.addPage(ListProductChildrenFragment.newInstance("8"), getResources().getString(R.string.object_beauty));
        if(filters.get("building"))
            adapter.addPage(ListProductChildrenFragment.newInstance("9"), getResources().getString(R.string.object_building_full));
        if(filters.get("fashion"))
            adapter.addPage(ListProductChildrenFragment.newInstance("10"), getResources().getString(R.string.object_fashion));
        if(filters.get("products"))
            adapter.addPage(ListProductChildrenFragment.newInstance("11"), getResources().getString(R.string.object_products));
        if(filters.get("electronics"))
            adapter.addPage(ListProductChildrenFragment.newInstance("13"), getResources().getString(R.string.object_electronics_full));
        if(filters.get("animal"))
            adapter.addPage(ListProductChildrenFragment.newInstance("14"), getResources().getString(R.string.object_animal));
        if(filters.get("sport"))
            adapter.addPage(ListProductChildrenFragment.newInstance("15"), getResources().getString(R.string.object_sport));
        if(filters.get("baby"))
            adapter.addPage(ListProductChildrenFragment.newInstance("16"), getResources().getString(R.string.object_baby));
        // The "more" page comes last, even though its id "12" falls between the ids of the
        // "products" and "electronics" pages.
        if(filters.get("more"))
            adapter.addPage(ListProductChildrenFragment.newInstance("12"), getResources().getString(R.string.object_more));

        viewPager.setAdapter(adapter);
    }

    /**
     * Puts true for "all" and for each of the sixteen category keys that setupAdapter reads,
     * overwriting any existing values. With this map, setupAdapter builds seventeen pages: the
     * first page plus one per category.
     */
    private void enableAllFilters(HashMap<String, Boolean> filter) {
        filter.put("all", true);
        filter.put("food", true);
        filter.put("auto", true);
        filter.put("medicine", true);
        filter.put("finance", true);
        filter.put("housing", true);
        filter.put("entertainment", true);
        filter.put("transport", true);
        filter.put("beauty", true);
        filter.put("building", true);
        filter.put("fashion", true);
        filter.put("products", true);
        filter.put("electronics", true);
        filter.put("animal", true);
        filter.put("sport", true);
        filter.put("baby", true);
        filter.put("more", true);
    }
}
