/*
 * Mirrors the HorizontalSlidingPanel styleable under R2.styleable, so code that reads R2 gets the
 * same array and indices as R.
 */
package com.aldevex;

/** Styleables the code reads through R2. */
public final class R2 {
    public static final class styleable {
        /**
         * The five indices below are positions in this array, for the handle, content,
         * paneBackgroundColor, anchorPoints and handleOverlap attributes.
         */
        public static final int[] HorizontalSlidingPanel = R.styleable.HorizontalSlidingPanel;
        public static final int HorizontalSlidingPanel_handle = R.styleable.HorizontalSlidingPanel_handle;
        public static final int HorizontalSlidingPanel_content = R.styleable.HorizontalSlidingPanel_content;
        public static final int HorizontalSlidingPanel_paneBackgroundColor = R.styleable.HorizontalSlidingPanel_paneBackgroundColor;
        public static final int HorizontalSlidingPanel_anchorPoints = R.styleable.HorizontalSlidingPanel_anchorPoints;
        public static final int HorizontalSlidingPanel_handleOverlap = R.styleable.HorizontalSlidingPanel_handleOverlap;
    }
}
