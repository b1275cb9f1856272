/*
 * Shows the merged delivery list with its total, and recomputes that total from each item's price
 * times its count whenever a BusHelper.SetPriceDeliver event arrives on the Otto bus. The fragment
 * registers with the bus when its view is created and unregisters when the view is destroyed, so
 * events are handled only while the view exists. Next passes the list and the total, rounded to
 * two decimals as a string, on to DeliverConfirmFragment.
 */
package com.evterex.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evterex.R;
import com.evterex.adapters.DeliverOrderAdapter;
import com.evterex.object.ObjectBasket;
import com.evterex.utils.BusHelper;
import com.squareup.otto.Subscribe;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Fragment with list of products which user can order.
 * Here user make a order for delivery by gallery list.
 */
public class DeliverOrderFragment extends BaseFragment{

    private TextView sumView;
    /**
     * Starts as the total passed in. setPriceSum replaces it wholesale rather than adjusting it
     * step by step.
     */
    private double sum;
    private ArrayList<ObjectBasket> objectBaskets;

    public DeliverOrderFragment() {
        super(R.layout.fragment_deliver_order);
    }

    public static DeliverOrderFragment newInstance(ArrayList<ObjectBasket> objectBaskets, double sum) {

        Bundle args = new Bundle();
        args.putSerializable("deliver_order", objectBaskets);
        args.putDouble("sum", sum);

        DeliverOrderFragment fragment = new DeliverOrderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // The bus registration just after this call pairs with the unregister in onDestroyView.
        super.onViewCreated(v, savedInstanceState);

        // Register Bus
        BusHelper.bus.register(this);

        final ImageView backButton = (ImageView) v.findViewById(R.id.backButton);
        final StickyListHeadersListView listObjects = (StickyListHeadersListView) v.findViewById(R.id.listObjectsOrder);
        final Button buttonNext = (Button) v.findViewById(R.id.buttonNext);

        sumView = (TextView) v.findViewById(R.id.textSum);

        // Get objects in basket from the arguments
        Bundle args = getArguments();
        if (args != null) {
            objectBaskets = (ArrayList<ObjectBasket>) args.getSerializable("deliver_order");
            sum = args.getDouble("sum");
            // Uses the same two-place HALF_DOWN rounding as the rest of the flow. The incoming
            // total is shown before any count changes.
            BigDecimal priceBig = new BigDecimal(sum).setScale(2, RoundingMode.HALF_DOWN);
            sumView.setText(String.format("%s%s", String.valueOf(priceBig), getResources().getString(R.string.money)));
            if (objectBaskets != null) {
                DeliverOrderAdapter adapter = new DeliverOrderAdapter(getContext(), R.layout.item_deliver_order, objectBaskets);
                listObjects.setAdapter(adapter);
            }
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
                getActivity().onBackPressed();
            }
        });
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (objectBaskets != null && !objectBaskets.isEmpty()) {
                    // The string passed here, for example "15.75", is what DeliverConfirmFragment
                    // sends as the order sum.
                    BigDecimal priceBig = new BigDecimal(sum).setScale(2, RoundingMode.HALF_DOWN);
                    addFragment(DeliverConfirmFragment.newInstance(objectBaskets, String.valueOf(priceBig)));
                }
            }
        });
    }

    /**
     * Recomputes the total from scratch over every item. The event's own fields are not read.
     */
    @Subscribe
    public void setPriceSum(BusHelper.SetPriceDeliver priceDeliver) {
        sum = 0;
        for (ObjectBasket item : objectBaskets) {
            // Items with an empty price add nothing and keep their count as it is.
            if (!item.getPrice().equals("")) {
                // Empty, "." and numerically zero counts are normalized to "" and left out of the
                // total. Testing for "." before Double.valueOf keeps a lone dot from throwing.
                // Example: price "2.50" with count "3" adds 7.5, while count "0" is cleared to "".
                if (item.getCount().equals("") || item.getCount().equals(".")
                        || Double.valueOf(item.getCount()) == 0)
                    item.setCount("");
                else {
                    double price = Double.valueOf(item.getPrice());
                    double count = Double.valueOf(item.getCount());
                    double finalPrice = price * count;
                    sum += finalPrice;
                }
            }
        }
        BigDecimal priceBig = new BigDecimal(sum).setScale(2, RoundingMode.HALF_DOWN);
        sumView.setText(String.format("%s%s", String.valueOf(priceBig), getResources().getString(R.string.money)));
    }

    /**
     * Following method is called when a Fragment is no longer in use.
     * Unregister Bus.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregister Bus
        BusHelper.bus.unregister(this);
    }
}
