package com.aldevex.listingdetails;

import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/** Keeps touches on an overlay panel from reaching the views under it; touches beside it pass. */
public class OverlayBehavior extends CoordinatorLayout.Behavior<View> {

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, View child, MotionEvent ev) {
        return parent.isPointInChildBounds(child, (int) ev.getX(), (int) ev.getY());
    }
}
