/*
 * Slides a view in from the right while fading it in. prepare plays alpha 0 to 1 together with
 * translationX from a positive offset back to 0.
 */
package com.evterex.view;

import android.view.View;

import com.daimajia.androidanimations.library.BaseViewAnimator;
import com.nineoldandroids.animation.ObjectAnimator;

public class SlideInRightAnimator extends BaseViewAnimator {
    private View view;


    public SlideInRightAnimator(View view) {
        this.view = view;
    }

    @Override
    protected void prepare(View target) {

        // The offset uses the constructor's view width, not the target's. For example, a width of
        // 1080 and a left edge of 40 give 1040, so the target starts 1040 px right of its place.
        int distance = view.getWidth() - target.getLeft();

        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "alpha", 0, 1),
                ObjectAnimator.ofFloat(target, "translationX", distance, 0));

    }
}
