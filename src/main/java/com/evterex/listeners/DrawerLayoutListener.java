/*
 * Moves one view sideways in step with a drawer as it slides. The view is looked up by id in the
 * drawer's parent on the first slide and then cached.
 */
package com.evterex.listeners;

import android.animation.ObjectAnimator;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

public class DrawerLayoutListener implements DrawerLayout.DrawerListener {

    private View targetView;
    private int targetViewId;

    public DrawerLayoutListener(int viewId) {
        targetViewId = viewId;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        if (targetView == null) {
            targetView = ((View) drawerView.getParent()).findViewById(targetViewId);
        }

        // Example: a 300 px wide drawer at slideOffset 0.5 shifts the view by 150 px.
        float translate = drawerView.getWidth() * slideOffset;

        ObjectAnimator.ofFloat(targetView, "translationX", translate).setDuration(0).start();
    }

    @Override
    public void onDrawerOpened(View drawerView) {

    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }
}
