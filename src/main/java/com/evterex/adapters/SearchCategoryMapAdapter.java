/*
 * Reuses SearchCategoryAdapter's row and its binding, then hides the points label on every row it
 * returns.
 */
package com.evterex.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evterex.R;
import com.evterex.object.Category;

import java.util.ArrayList;

/**
 * The matching categories of the one shop chosen on the map: the same row as SearchCategoryAdapter,
 * with the name only, since the shop is already known.
 */
public class SearchCategoryMapAdapter extends SearchCategoryAdapter {

    public SearchCategoryMapAdapter(Context context, int textViewResourceId, ArrayList<Category> object) {
        super(context, textViewResourceId, object);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // GONE is set on every call, so recycled rows stay hidden too; the parent still fills in
        // the label text first.
        view.findViewById(R.id.storeCategorySearch).setVisibility(View.GONE);
        return view;
    }
}
