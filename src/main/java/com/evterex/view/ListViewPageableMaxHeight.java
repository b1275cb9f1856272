/*
 * Reads a pixel limit once in the constructor and applies it on every measure pass by handing
 * ListView an AT_MOST spec no larger than that limit.
 */
package com.evterex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView for the panel over the map: it is never taller than android:maxHeight from the layout,
 * or a third of the screen when that is not set, and it scrolls past that. Paginate can page it
 * like any ListView.
 */
public class ListViewPageableMaxHeight extends ListView {

    private int maxHeight;

    public ListViewPageableMaxHeight(Context context) {
        this(context, null);
    }

    public ListViewPageableMaxHeight(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public ListViewPageableMaxHeight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Reads only attrs and the theme, not the listViewStyle default style passed to super.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxHeight});
        // On a display 1920 pixels tall with no maxHeight set, the limit is 1920 / 3 = 640 pixels.
        maxHeight = a.getDimensionPixelSize(0, context.getResources().getDisplayMetrics().heightPixels / 3);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = maxHeight;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // If the parent offers exactly 1000 pixels and the limit is 640, the list measures
            // against at most 640; an UNSPECIFIED parent, such as a ScrollView, gets the limit
            // alone.
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }
}
