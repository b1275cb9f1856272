/*
 * Shows Store objects as rows of title and address, inflating item_store_favorite and caching the
 * two TextViews in a ViewHolder set as the row's tag. It holds the very list given to
 * ArrayAdapter, so getCount and getStore read it live, and any removal or insertion in it reaches
 * the screen only after notifyDataSetChanged.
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

/**
 * The user's favorite stores with name and address. The fragment removes and re-inserts rows in
 * the same list it passed in.
 */
public class StoreFavoriteAdapter extends ArrayAdapter {

    private ArrayList<Store> stores;

    @Override
    public Object getItem(int i) {
        // Returns the Store at that index, as getStore does.
        return getStore(i);
    }

    public StoreFavoriteAdapter(Context context, int textViewResourceId, ArrayList<Store> object) {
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
        // Ids are positions, so a store gets a new id whenever a row above it is removed or
        // re-inserted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Store store = getStore(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_store_favorite, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both texts are set on every bind, which overwrites what a recycled row showed before.
        holder.nameText.setText(store.getTitle());
        holder.addressText.setText(store.getAddress());
        return convertView;
    }

    public static class ViewHolder {
        public final TextView nameText;
        public final TextView addressText;

        public ViewHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.nameStoreFavorite);
            addressText = (TextView) view.findViewById(R.id.addressStoreFavorite);
        }
    }
}
