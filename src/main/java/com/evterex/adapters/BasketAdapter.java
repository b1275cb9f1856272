/*
 * Feeds a sticky-header list of basket items. Each row shows an item's title with its unit, its
 * price, a changed marker and a checked state, and rows are grouped under shop headers. getView
 * builds rows through a recycled ViewHolder, while getHeaderView and getHeaderId use the same list
 * and position to draw and key the shop header above each group. The constructor keeps the
 * caller's list by reference and also hands it to ArrayAdapter, so both read the same items.
 */
package com.evterex.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evterex.R;
import com.evterex.object.ObjectBasket;

import java.util.ArrayList;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class BasketAdapter extends ArrayAdapter implements StickyListHeadersAdapter {

    /**
     * This is the same list instance the superclass holds. getCount, getItem and both header
     * methods index straight into it, so changes to the caller's list are seen on their next call.
     */
    private ArrayList<ObjectBasket> basketItems;
    @Override
    public Object getItem(int position) {
        // Returns the typed ObjectBasket, so code using the raw ArrayAdapter API gets the same
        // object as getBasketItem.
        return getBasketItem(position);
    }

    public BasketAdapter(Context context, int resource, ArrayList<ObjectBasket> objects) {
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
        // Row ids are positions, so an item's id changes when items before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ObjectBasket objectBasket = getBasketItem(position);
        ViewHolder holder;
        // A null convertView means no recycled row is available: a row is inflated and its child
        // views are cached in a ViewHolder stored as the tag. Otherwise the cached holder is
        // reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_basket, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // An empty unit shows the title alone. Otherwise title "Milk" with unit "l" gives "Milk
        // /l".
        if (!objectBasket.getUnit().equals("")) {
            String nameWithUnit = objectBasket.getTitle() + " /" + objectBasket.getUnit();
            holder.nameText.setText(nameWithUnit);
        } else {
            holder.nameText.setText(objectBasket.getTitle());
        }

        // The price is the raw string followed by the money suffix resource. Each block below sets
        // visibility or color in both branches, because a recycled row may still carry the
        // previous item's state.
        if (!objectBasket.getPrice().equals("")) {
            String price = objectBasket.getPrice() + parent.getContext().getResources().getString(R.string.money);
            holder.priceText.setText(price);
            holder.priceText.setVisibility(View.VISIBLE);
        } else {
            holder.priceText.setVisibility(View.GONE);
        }

        // Any non-empty changed value shows the attention icon; the value's content is not
        // inspected.
        if (!objectBasket.getChanged().equals("")) {
            holder.attentionImage.setVisibility(View.VISIBLE);
        } else {
            holder.attentionImage.setVisibility(View.GONE);
        }

        // A non-empty checked value shows the delete icon and turns both texts gray_basket. An
        // empty one hides the icon and restores grayText.
        if (!objectBasket.getChecked().equals("")) {
            holder.deleteImage.setVisibility(View.VISIBLE);
            holder.nameText.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_basket));
            holder.priceText.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_basket));
        } else {
            holder.deleteImage.setVisibility(View.GONE);
            holder.nameText.setTextColor(ContextCompat.getColor(getContext(), R.color.grayText));
            holder.priceText.setTextColor(ContextCompat.getColor(getContext(), R.color.grayText));
        }

        return convertView;
    }

    public static class ViewHolder {
        public final TextView nameText;
        public final TextView priceText;
        public final ImageView attentionImage;
        public final ImageView deleteImage;

        public ViewHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.nameObjectBasket);
            priceText = (TextView) view.findViewById(R.id.price);
            attentionImage = (ImageView) view.findViewById(R.id.imageAttention);
            deleteImage = (ImageView) view.findViewById(R.id.deleteObjectBasket);
        }
    }

    /**
     * Filled once per inflated header view and kept in its tag, as ViewHolder is for rows.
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

        // Concatenating with "" turns a null shop title into the text "null" instead of throwing.
        String headerText = "" + basketItems.get(position).getShopTitle();
        holder.nameText.setText(headerText);

        // The distance is parsed as a double and shown with two decimals in the default locale,
        // followed by the distance suffix. "1.5" becomes "1.50", or "1,50" where the locale uses a
        // comma, and a non-numeric value throws NumberFormatException. An empty distance clears
        // the text so a recycled header shows nothing.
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
        // The shop id, parsed as a long, is the header key, so consecutive rows with the same shop
        // id share one header. A non-numeric id throws NumberFormatException.
        return Long.valueOf(basketItems.get(position).getShopId());
    }
}
