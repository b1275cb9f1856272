/*
 * Shows a list of GoodsServicesStore items as rows holding a name and a checkbox, with each
 * checkbox's state taken from the item's getFilterStatus. The same list object goes to
 * ArrayAdapter and into filters, so getCount, getItem and getView all read whatever that list
 * holds at the next layout. Rows are recycled through a ViewHolder kept in each row's tag, so each
 * inflated row looks up its views only once.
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
import com.evterex.object.GoodsServicesStore;

import java.util.ArrayList;

/**
 * Filter categories with a check mark for each one's filter status. Taps are handled by the
 * fragment, which changes the statuses and calls notifyDataSetChanged.
 */
public class FilterGoodsServicesAdapter extends ArrayAdapter {

    /**
     * Same reference as the list passed to the constructor, so changes made to that list appear
     * after notifyDataSetChanged.
     */
    private ArrayList<GoodsServicesStore> filters;

    @Override
    public Object getItem(int i) {
        return getFilterItem(i);
    }

    public FilterGoodsServicesAdapter(Context context, int resource, ArrayList<GoodsServicesStore> objects) {
        super(context, resource, objects);
        filters = objects;
    }

    @Override
    public int getCount() {
        return filters.size();
    }

    public GoodsServicesStore getFilterItem(int position) {
        return filters.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes when items before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GoodsServicesStore filter = getFilterItem(position);
        ViewHolder holder;
        if (convertView == null) {
            // attachToRoot is false because the ListView attaches the returned row itself, while
            // passing parent still gives the row its layout params.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_goods_services, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.nameText.setText(filter.getName());
        // Set on every bind because a recycled row keeps the previous item's state.
        holder.checkBox.setChecked(filter.getFilterStatus());
        return convertView;
    }

    /**
     * Holds the row's two views so a recycled row skips findViewById; it only fits views inflated
     * from item_filter_goods_services.
     */
    public static class ViewHolder {
        public final TextView nameText;
        public final CheckBox checkBox;

        public ViewHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.nameFilter);
            checkBox = (CheckBox) view.findViewById(R.id.checkFilter);
        }
    }
}
