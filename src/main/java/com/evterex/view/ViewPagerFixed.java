/*
 * Wraps the stock ViewPager and changes only one thing: an IllegalArgumentException from either
 * touch entry point becomes a plain false, while every other event and exception passes through
 * unchanged.
 */
package com.evterex.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for zoomable PhotoView pages. A pinch zoom can hand the pager an event whose pointer
 * index is gone, and ViewPager then throws IllegalArgumentException; such an event is dropped.
 */
public class ViewPagerFixed extends ViewPager {

    public ViewPagerFixed(Context context) {
        super(context);
    }

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // False tells the parent the event was not consumed.
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // False means the pager does not take over the gesture, so the page underneath keeps
            // receiving it.
            return false;
        }
    }
}
