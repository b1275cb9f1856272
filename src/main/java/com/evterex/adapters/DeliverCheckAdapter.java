/*
 * Feeds a sticky-header list in which basket items are grouped by shop and each row shows the
 * item's title with unit, its price and a checkbox. getView fills recycled rows through a
 * ViewHolder, while getHeaderView and getHeaderId build and key a shop header from the same
 * position. The caller's list is kept by reference and shared with the superclass, so every method
 * reads the same items.
 */
package com.evterex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evterex.R;
import com.evterex.object.ObjectBasket;

import java.util.ArrayList;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class DeliverCheckAdapter extends ArrayAdapter implements StickyListHeadersAdapter {

    /**
     * The same list object the superclass was given. Rows and headers both index into it by
     * position.
     */
    private ArrayList<ObjectBasket> basketItems;

    @Override
    public Object getItem(int position) {
        // Returns the typed ObjectBasket, so the generic getItem and getBasketItem return the same
        // object.
        return getBasketItem(position);
    }

    public DeliverCheckAdapter(Context context, int resource, ArrayList<ObjectBasket> objects) {
        super(context, resource, objects);
        this.basketItems = objects;
    }

    @Override
    public int getCount() {
        return basketItems.size();
    }

    public ObjectBasket getBasketItem(int position) {
        return basketItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id moves if earlier items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ObjectBasket objectBasket = getBasketItem(position);
        ViewHolder holder;
        // Without a recycled row, the delivery-check layout is inflated and its three child views
        // are cached in a tag holder; otherwise the cached holder is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_deliver_check, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A non-empty unit is appended after " /", so "Rice" with "kg" gives "Rice /kg".
        if (!objectBasket.getUnit().equals("")) {
            String nameWithUnit = objectBasket.getTitle() + " /" + objectBasket.getUnit();
            holder.nameText.setText(nameWithUnit);
        } else {
            holder.nameText.setText(objectBasket.getTitle());
        }

        // The price gets the money suffix and is hidden with GONE when empty.
        if (!objectBasket.getPrice().equals("")) {
            String price = objectBasket.getPrice() + parent.getContext().getResources().getString(R.string.money);
            holder.priceText.setText(price);
            holder.priceText.setVisibility(View.VISIBLE);
        } else {
            holder.priceText.setVisibility(View.GONE);
        }

        // The checkbox is set in both branches from getDeliverCheck, because a recycled row would
        // otherwise keep the previous item's check state.
        if (objectBasket.getDeliverCheck()) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        return convertView;
    }

    public static class ViewHolder {
        public final TextView nameText;
        public final TextView priceText;
        public final CheckBox checkBox;

        public ViewHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.nameObjectBasket);
            priceText = (TextView) view.findViewById(R.id.price);
            checkBox = (CheckBox) view.findViewById(R.id.checkObject);
        }
    }

    /**
     * Created once per inflated header and stored in its tag.
     */
    class HeaderViewHolder {
        TextView nameText;
        TextView distanceText;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_store_header, parent, false);
            holder.nameText = (TextView) convertView.findViewById(R.id.nameHeader);
            holder.distanceText = (TextView) convertView.findViewById(R.id.distanceStore);

            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // Concatenating with "" shows a null shop title as "null" instead of throwing.
        String headerText = "" + basketItems.get(position).getShopTitle();
        holder.nameText.setText(headerText);

        // A numeric distance such as "2" is shown as "2.00" in the default locale, plus the
        // distance suffix; non-numeric text throws NumberFormatException. An empty distance clears
        // the field for recycled headers.
        if (!"".equals(basketItems.get(position).getDistance())) {
            double distance;
            distance = Double.valueOf(basketItems.get(position).getDistance());
            headerText = String.format(Locale.getDefault(), "%.2f", distance)
                    + parent.getContext().getResources().getString(R.string.distance);
            holder.distanceText.setText(headerText);
        } else {
            holder.distanceText.setText("");
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows share a header while their parsed shop ids are equal and adjacent. A non-numeric
        // shop id throws NumberFormatException.
        return Long.valueOf(basketItems.get(position).getShopId());
    }


}
