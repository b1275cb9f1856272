/*
 * Turns a touch gesture into a swipe direction: ACTION_DOWN records the start point and clears the
 * action, and each ACTION_MOVE compares the finger's position with that point. Callers read the
 * result through hasSwipeAction and getSwipeAction.
 */
package com.evterex.listeners;

import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {
    private float downX, downY;
    private Action swipeAction;

    public OnSwipeTouchListener() {
        swipeAction = Action.None;
    }

    public boolean hasSwipeAction() {
        return swipeAction != Action.None;
    }

    public Action getSwipeAction() {
        return swipeAction;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                swipeAction = Action.None;
                return false;
            }
            // Horizontal distance is tested before vertical, so a move past 100 px on both axes
            // counts as horizontal.
            case MotionEvent.ACTION_MOVE: {
                float moveX = event.getX();
                float moveY = event.getY();

                // Deltas are start minus current, so moving right gives a negative deltaX; down at
                // x=50 and a move to x=200 gives -150, which is LR.
                float deltaX = downX - moveX;
                float deltaY = downY - moveY;

                // horizontal swipe detection
                if (Math.abs(deltaX) > 100) {
                    if (deltaX < 0) {
                        swipeAction = Action.LR;
                        return true;
                    } else if (deltaX > 0) {
                        swipeAction = Action.RL;
                        return true;
                    }
                } else if (Math.abs(deltaY) > 100) {
                    // vertical swipe detection; the event is not consumed
                    if (deltaY < 0) {
                        swipeAction = Action.TB;
                        return false;
                    } else if (deltaY > 0) {
                        swipeAction = Action.BT;
                        return false;
                    }
                }
                // Reached when neither axis passes 100 px; the move is consumed and any action set
                // by an earlier move stays as it was.
                return true;
            }
        }
        return false;
    }

    public enum Action {
        LR, // Left to Right
        RL, // Right to Left
        TB, // Top to bottom
        BT, // Bottom to Top
        None
    }
}
