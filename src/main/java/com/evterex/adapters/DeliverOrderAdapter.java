/*
 * Binds basket entries to a sticky-header list: each row shows the entry's title (with unit when
 * present), an optional price and an editable count, and rows sit under a header with the shop
 * title and distance. The count field writes back into the entry object held in the list, either
 * when it loses focus or on the keyboard's Done action, and then posts
 * BusHelper.SetPriceDeliver(true) on the shared bus. The same list backs the superclass and every
 * lookup here, so getCount, getItem, getBasket and the header methods all index into it.
 */
package com.evterex.adapters;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.evterex.R;
import com.evterex.object.ObjectBasket;
import com.evterex.utils.BusHelper;

import java.util.ArrayList;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class DeliverOrderAdapter extends ArrayAdapter implements StickyListHeadersAdapter {

    /**
     * Same list instance that is handed to the superclass constructor; count edits change its
     * entries in place.
     */
    private ArrayList<ObjectBasket> objectBaskets;

    @Override
    public Object getItem(int position) {
        return getBasket( position );
    }

    public DeliverOrderAdapter(Context context, int resource,
                               ArrayList<ObjectBasket> objects) {
        super(context, resource, objects);
        this.objectBaskets = objects;
    }

    @Override
    public int getCount() {
        return objectBaskets.size();
    }

    public ObjectBasket getBasket(int position) {
        return objectBaskets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a slot rather than a particular basket
        // entry.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ObjectBasket objectBasket = getBasket(position);
        DeliverOrderAdapter.ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_deliver_order, parent, false);
            holder = new DeliverOrderAdapter.ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (DeliverOrderAdapter.ViewHolder) convertView.getTag();
        }

        // A non-empty unit is appended after a slash, e.g. title Milk and unit l give "Milk /l".
        // getUnit and getPrice are compared with equals, so neither may return null.
        if (!objectBasket.getUnit().equals("")) {
            String nameWithUnit = objectBasket.getTitle() + " /" + objectBasket.getUnit();
            holder.nameText.setText(nameWithUnit);
        }
        else {
            holder.nameText.setText(objectBasket.getTitle());
        }

        if (!objectBasket.getPrice().equals("")) {
            String price = objectBasket.getPrice() + parent.getContext().getResources().getString(R.string.money);
            holder.priceText.setText(price);
            // Visibility is reset to VISIBLE because a recycled row may have been hidden for an
            // entry without a price.
            holder.priceText.setVisibility(View.VISIBLE);
        }
        else {
            holder.priceText.setVisibility(View.GONE);
        }

        // Focus is cleared and the count rewritten on every bind, so a recycled field never shows
        // or keeps editing another row's value. Clearing first lets the previous listener store a
        // typed count on the entry it was typed for.
        holder.countInput.clearFocus();
        holder.countInput.setText(objectBasket.getCount());

        InputMethodManager imm = (InputMethodManager)
                parent.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any soft keyboard open on the row's window after its count field lost focus above.
        imm.hideSoftInputFromWindow(convertView.getWindowToken(), 0);

        // Listeners are replaced on every bind so they capture this position's basket object. When
        // the field loses focus, the typed text is stored as the count and a SetPriceDeliver(true)
        // event is posted.
        holder.countInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    EditText countProducts = (EditText) v;
                    // The raw text is stored as the count without parsing, so an empty or
                    // non-numeric entry is kept as typed.
                    objectBasket.setCount(countProducts.getText().toString());
                    BusHelper.bus.post( new BusHelper.SetPriceDeliver(true) );
                }
            }
        });

        holder.countInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Done is handled and consumed by returning true; any other action returns
                // false so the field's default handling still runs.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    objectBasket.setCount(holder.countInput.getText().toString());
                    BusHelper.bus.post( new BusHelper.SetPriceDeliver(true) );
                    holder.countInput.clearFocus();

                    InputMethodManager imm = (InputMethodManager)
                            parent.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        DeliverOrderAdapter.HeaderViewHolder holder;

        if (convertView == null) {
            holder = new DeliverOrderAdapter.HeaderViewHolder();
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_store_header, parent, false);
            holder.nameHeader = (TextView) convertView.findViewById(R.id.nameHeader);
            holder.distanceText = (TextView) convertView.findViewById(R.id.distanceStore);
            convertView.setTag(holder);
        } else {
            holder = (DeliverOrderAdapter.HeaderViewHolder) convertView.getTag();
        }
        //set header text as the shop title
        String headerText = "" + objectBaskets.get(position).getShopTitle();
        holder.nameHeader.setText(headerText);

        // The distance string is parsed as a double and shown with two decimals in the default
        // locale, e.g. "1.5" becomes "1.50" followed by the distance suffix; text that does not
        // parse throws NumberFormatException. An empty distance clears the text so a recycled
        // header keeps no old value.
        if (!"".equals(objectBaskets.get(position).getDistance())) {
            double distance = Double.valueOf( objectBaskets.get( position ).getDistance() );
            String distanceText = String.format(Locale.getDefault(), "%.2f", distance)
                    + parent.getContext().getResources().getString(R.string.distance);

            holder.distanceText.setText( distanceText );
        } else {
            holder.distanceText.setText("");
        }

        return convertView;
    }

    /**
     * The shop id is parsed as a long, so it must be numeric. The list groups consecutive rows
     * that share this id under one header, so entries of one shop need to sit next to each other.
     */
    @Override
    public long getHeaderId(int position) {
        //headers are grouped by shop id
        return Long.valueOf( objectBaskets.get( position ).getShopId() );
    }

    /**
     * Header views are looked up once per inflated header and kept in its tag.
     */
    class HeaderViewHolder {
        TextView nameHeader;
        TextView distanceText;
    }

    /**
     * Caches the row's three child views so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public final TextView nameText;
        public final TextView priceText;
        public final EditText countInput;

        public ViewHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.nameObjectBasket);
            priceText = (TextView) view.findViewById(R.id.price);
            countInput = (EditText) view.findViewById(R.id.countProducts);
        }
    }
}
