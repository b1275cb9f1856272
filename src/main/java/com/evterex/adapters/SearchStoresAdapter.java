/*
 * Fills a store search list with read-only rows showing each store's name, address and, when
 * present, its distance. Rows are recycled through a ViewHolder tag, and the list given to the
 * constructor is read directly for count and items.
 */
package com.evterex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evterex.R;
import com.evterex.object.Store;

import java.util.ArrayList;
import java.util.Locale;

public class SearchStoresAdapter extends ArrayAdapter {

    /**
     * The caller's list itself; changes to it show on the next refresh.
     */
    private ArrayList<Store> stores;

    @Override
    public Object getItem(int i) {
        return getStore(i);
    }

    public SearchStoresAdapter(Context context, int textViewResourceId, ArrayList<Store> object) {
        super(context, textViewResourceId, object);
        stores = object;
    }

    @Override
    public int getCount() {
        return stores.size();
    }

    public Store getStore(int i) {
        return stores.get(i);
    }

    @Override
    public long getItemId(int position) {
        // Position is used as the id, so ids move when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final Store store = getStore(position);
        ViewHolder holder;
        // Inflates once per new row and stores the holder in the tag; a recycled view's tag must
        // be this ViewHolder.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_stores, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.nameText.setText(store.getTitle());
        holder.addressText.setText(store.getAddress());
        // A non-empty distance is parsed and printed with two decimals in the default locale plus
        // the distance suffix, e.g. "0.8" shows as "0.80". An empty distance hides the view with
        // GONE, and a recycled row is made visible again in the other branch.
        if(!"".equals(store.getDistance())) {
            holder.distanceText.setVisibility(View.VISIBLE);
            Double dist = Double.valueOf(store.getDistance());
            final String distanceText = String.format(Locale.getDefault(), "%.2f", dist) + parent.getContext().getResources().getString(R.string.distance);
            holder.distanceText.setText(distanceText);
        }else {
            holder.distanceText.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Caches the name, address and distance views so rebinding avoids findViewById.
     */
    public static class ViewHolder {
        public final TextView nameText;
        public final TextView addressText;
        public final TextView distanceText;
        public ViewHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.nameStoreSearch);
            addressText = (TextView) view.findViewById(R.id.addressStoreSearch);
            distanceText = (TextView) view.findViewById(R.id.distanceStore);
        }
    }
}
