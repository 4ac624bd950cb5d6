/*
 * An app bar behaviour that refuses nested scrolls while its flag is off, so the bar stays in
 * place as the content scrolls; the flag can be changed at any time.
 */
package com.aldevex.behaviors;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/** An app bar behaviour whose scrolling with the content can be switched off and on. */
public class NestedScrollViewBehavior extends AppBarLayout.Behavior {
    private boolean scrollEnabled;

    public NestedScrollViewBehavior(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild,
                                       View target, int nestedScrollAxes, int type) {
        // When scrolling is off, the superclass is never asked, so the bar takes no part in the
        // scroll.
        return scrollEnabled && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type);
    }
}
