/*
 * Shows the basket items in a sticky-header list and lets the user tick which ones go into a
 * delivery order, keeping a running total in sum and sumView as items are ticked or unticked. Each
 * tap flips an item's deliver-check flag through the adapter and passes its price to addPrice or
 * removePrice, which update sum and redraw the total. The Next button copies the ticked items and
 * merges entries that share an item id into one entry whose count is the number of duplicates. It
 * then opens DeliverOrderFragment with that merged list and the current sum.
 */
package com.evterex.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evterex.EvterexApplication;
import com.evterex.R;
import com.evterex.adapters.DeliverCheckAdapter;
import com.evterex.object.ObjectBasket;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Fragment with list of products which user can order.
 * Here user make a order for delivery by gallery list.
 */
public class DeliverCheckFragment extends BaseFragment{

    private TextView sumView;
    /**
     * Running total of ticked prices for this view. It starts at 0 and changes only through
     * addPrice and removePrice, so it reflects only the taps made on this screen.
     */
    private double sum;
    private ArrayList<ObjectBasket> objectBaskets;
    /**
     * Set only when the arguments hold a list. The item click handler reads and flips items
     * through it by list position.
     */
    private DeliverCheckAdapter adapter;

    public DeliverCheckFragment() {
        super(R.layout.fragment_mode_deliver_check);
    }

    /**
     * Stores the list under the "deliver_check" key, which onViewCreated reads back.
     */
    public static DeliverCheckFragment newInstance(ArrayList<ObjectBasket> objectBaskets) {

        Bundle args = new Bundle();
        args.putSerializable("deliver_check", objectBaskets);

        DeliverCheckFragment fragment = new DeliverCheckFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Analytics tracking
        if (EvterexApplication.analyticsEnabled) {
            // Tracker
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker mTracker = application.getTracker();
            if (mTracker != null) {
                mTracker.setScreenName(getResources().getString(R.string.order_screen));
                mTracker.send(
                        new HitBuilders.ScreenViewBuilder().build());
            }
        }
        final ImageView backButton = (ImageView) v.findViewById(R.id.backButton);
        final StickyListHeadersListView listObjects = (StickyListHeadersListView) v.findViewById(R.id.listObjectsCheck);
        final Button buttonNext = (Button) v.findViewById(R.id.buttonNext);

        sumView = (TextView) v.findViewById(R.id.textSum);

        // Get objects in basket from the arguments
        Bundle args = getArguments();
        if (args != null) {
            objectBaskets = (ArrayList<ObjectBasket>) args.getSerializable("deliver_check");
            if (objectBaskets != null) {
                adapter = new DeliverCheckAdapter(getContext(), R.layout.item_deliver_check, objectBaskets);
                listObjects.setAdapter(adapter);
            }
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        listObjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the flag and refreshes the list so the row shows its new state, then
                // moves the item's price into or out of the total. Ticking and then unticking the
                // same row leaves sum where it started.
                if (adapter.getBasketItem(position).getDeliverCheck()) {
                    adapter.getBasketItem(position).setDeliverCheck(false);
                    adapter.notifyDataSetChanged();
                    removePrice(adapter.getBasketItem(position).getPrice());
                }
                else {
                    adapter.getBasketItem(position).setDeliverCheck(true);
                    adapter.notifyDataSetChanged();
                    addPrice(adapter.getBasketItem(position).getPrice());
                }
            }
        });
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null or empty list the button does nothing. With items present but none
                // ticked, the toast below is shown instead of moving on.
                if (objectBaskets != null && !objectBaskets.isEmpty()) {
                    // Clone products for work, because if user go back we return the original list data
                    ArrayList<ObjectBasket> objectBasketsClone = new ArrayList<>(objectBaskets.size());
                    for (ObjectBasket item : objectBaskets) {
                        if (item.getDeliverCheck())
                            objectBasketsClone.add(new ObjectBasket(item));
                    }
                    // If exists object in basket with identical id, we delete all objects in basket
                    // and return one object with sum count
                    LinkedHashMap<String, ObjectBasket> sortObjectBasket = new LinkedHashMap<>();
                    for (ObjectBasket item : objectBasketsClone) {
                        // The first entry for an id has its count reset to "1", whatever it held
                        // before. Each later entry with that id only raises that count and is then
                        // dropped. Example: ticked ids A, B, A give A with "2" and B with "1", in
                        // first-seen order because LinkedHashMap keeps insertion order.
                        if (!sortObjectBasket.containsKey(item.getItemId())) {
                            item.setCount(String.valueOf(1));
                            sortObjectBasket.put(item.getItemId(), item);
                        }
                        else {
                            // Get old count
                            int count = Integer.valueOf(sortObjectBasket.get(item.getItemId()).getCount());
                            // Increment
                            count++;
                            // Set new count
                            sortObjectBasket.get(item.getItemId()).setCount(String.valueOf(count));
                        }
                    }
                    // An empty copy here means nothing was ticked. Otherwise the copy list is
                    // refilled with the merged entries before it is handed on.
                    if (!objectBasketsClone.isEmpty()) {
                        objectBasketsClone.clear();
                        objectBasketsClone.addAll(sortObjectBasket.values());
                        addFragment(DeliverOrderFragment.newInstance(objectBasketsClone, sum));
                    }
                    else
                        showToast(R.string.no_object_deliver);
                }
            }
        });
    }

    /**
     * Add price to sum.
     * Fill in the TextView with value.
     * @param priceObject price
     */
    private void addPrice(String priceObject) {
        // An empty price string is skipped, leaving both the total and the label unchanged. Any
        // other non-numeric text makes Double.valueOf throw NumberFormatException.
        if (!priceObject.equals("")) {
            double price = Double.valueOf(priceObject);
            sum += price;
            // Rounds the double to two places for display only, while sum itself keeps full
            // precision. Example: adding 12.5 and then 3.25 gives 15.75, shown as 15.75 followed
            // by the money string.
            BigDecimal priceBig = new BigDecimal(sum).setScale(2, RoundingMode.HALF_DOWN);
            sumView.setText(String.format("%s%s", String.valueOf(priceBig), getResources().getString(R.string.money)));
        }
    }

    /**
     * Remove price from sum.
     * Fill in the TextView with value.
     * @param priceObject price
     */
    private void removePrice(String priceObject) {
        // Mirrors addPrice, with the same empty-string skip and rounding, but subtracts the price
        // instead of adding it.
        if (!priceObject.equals("")) {
            double price = Double.valueOf(priceObject);
            sum -= price;
            BigDecimal priceBig = new BigDecimal(sum).setScale(2, RoundingMode.HALF_DOWN);
            sumView.setText(String.format("%s%s", String.valueOf(priceBig), getResources().getString(R.string.money)));
        }
    }
}
