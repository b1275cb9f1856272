/*
 * Renders basket items as plain list rows with no section headers. Each ObjectBasket becomes a row
 * showing its title with unit, its price with the money suffix, a changed marker and a checked
 * state. Rows are recycled through a ViewHolder kept in the view tag. The constructor keeps the
 * caller's list by reference and shares it with the superclass.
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

public class BasketMapAdapter extends ArrayAdapter {

    /**
     * getCount, getItem and getView index this list directly, so the adapter reflects the caller's
     * list as it is at each call.
     */
    private ArrayList<ObjectBasket> basketItems;

    @Override
    public Object getItem(int position) {
        // Returns the typed item so the untyped ArrayAdapter API and getBasketItem agree.
        return getBasketItem(position);
    }

    public BasketMapAdapter(Context context, int resource, ArrayList<ObjectBasket> objects) {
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
        // Ids are positions, not item identities.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ObjectBasket objectBasket = getBasketItem(position);
        ViewHolder holder;
        // The row is inflated with a null root, so no parent layout parameters are generated for
        // it. The holder caches the four child views so later binds skip the lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_basket, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // "Bread" with unit "pc" shows as "Bread /pc"; an empty unit shows the title alone.
        if (!objectBasket.getUnit().equals("")) {
            String nameWithUnit = objectBasket.getTitle() + " /" + objectBasket.getUnit();
            holder.nameText.setText(nameWithUnit);
        } else {
            holder.nameText.setText(objectBasket.getTitle());
        }

        // Each flag below is applied in both branches, because a recycled row keeps the previous
        // item's visibility and colors.
        if (!objectBasket.getPrice().equals("")) {
            String price = objectBasket.getPrice() + parent.getContext().getResources().getString(R.string.money);
            holder.priceText.setText(price);
            holder.priceText.setVisibility(View.VISIBLE);
        } else {
            holder.priceText.setVisibility(View.GONE);
        }

        // The attention icon depends only on whether the changed value is non-empty.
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

    /**
     * Holds the four child views found once per inflated row.
     */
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
}
