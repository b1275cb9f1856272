/*
 * Lists Category search results, one row per category with its name and a label built from its
 * points count and two string resources. Like the other adapters here, it keeps the list it hands
 * to ArrayAdapter and serves the count, items and rows straight from it. A ViewHolder in each
 * row's tag keeps the two TextViews, and SearchCategoryMapAdapter reuses getView and then hides
 * the label.
 */
package com.evterex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evterex.R;
import com.evterex.object.Category;

import java.util.ArrayList;

/**
 * Category search results: the name and the number of points that have goods of the category.
 */
public class SearchCategoryAdapter extends ArrayAdapter {

    private ArrayList<Category> categories;

    @Override
    public Object getItem(int i) {
        // Returns the Category itself, the same object getCategory gives for that index.
        return getCategory(i);
    }

    public SearchCategoryAdapter(Context context, int textViewResourceId, ArrayList<Category> object) {
        super(context, textViewResourceId, object);
        categories = object;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    public Category getCategory(int i) {
        return categories.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Category category = getCategory(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_category, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.nameText.setText(category.getName());
        // pointsCount 7 gives the search_in string, " 7 ", then the points string, as in SearchAllAdapter.
        String pointsLabel = parent.getContext().getResources().getString(R.string.search_in) + " " + category.getPointsCount() + " " + parent.getContext().getResources().getString(R.string.points);
        // pointsCount is a String joined in as it is, so a null count shows as the text null.
        holder.pointsText.setText(pointsLabel);
        return convertView;
    }

    /**
     * Caches both TextViews; the map subclass finds storeCategorySearch again through the row
     * view, not through this holder.
     */
    public static class ViewHolder {
        public final TextView nameText;
        public final TextView pointsText;

        public ViewHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.nameCategorySearch);
            pointsText = (TextView) view.findViewById(R.id.storeCategorySearch);
        }
    }
}
