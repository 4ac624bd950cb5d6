/*
 * Maps app bar offsets to EXPANDED, COLLAPSED or IDLE and calls onStateChanged only when the state
 * changes; the first offset is compared against IDLE.
 */
package com.aldevex.listingdetails;

import com.google.android.material.appbar.AppBarLayout;

/** Turns app bar offsets into expanded, collapsed and in-between states; reports only changes. */
public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

    public enum State { EXPANDED, COLLAPSED, IDLE }

    private final int threshold;
    private State state = State.IDLE;

    public AppBarStateChangeListener(int threshold) {
        this.threshold = threshold;
    }

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // Offset 0 is EXPANDED; otherwise it is COLLAPSED once scroll range plus offset is at most
        // threshold. Range 300, offset -285 and threshold 20 give 15, so COLLAPSED.
        State next = offset == 0 ? State.EXPANDED
                : appBarLayout.getTotalScrollRange() + offset <= threshold ? State.COLLAPSED : State.IDLE;
        if (next != state) {
            onStateChanged(appBarLayout, next);
            state = next;
        }
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, State state);
}
