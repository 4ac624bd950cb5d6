/*
 * Gives Java and Kotlin code fixed names for the app's colour resources, each field a compile-time
 * copy of an R.color id, so callers read these constants instead of R directly.
 */
package com.aldevex;

/** Resource ids the code reads by these names. */
public final class ColorRes {
    public static final int legendText = R.color.legendText;

    public static final int accent = R.color.accent;
    public static final int snackbarActionColor = R.color.snackbarActionColor;
    public static final int swipeDeleteBackground = R.color.swipeDeleteBackground;
    public static final int alertTint = R.color.alert_tint;
    public static final int badgeColor = R.color.badgeColor;
    public static final int homespotter_pager_background = R.color.homespotter_pager_background;
    /**
     * normalColor and selectedColor point at the compass dot's two colours,
     * homespotter_compass_dot and homespotter_compass_dot_selected, so the field names differ from
     * the resource names.
     */
    public static final int normalColor = R.color.homespotter_compass_dot;
    public static final int selectedColor = R.color.homespotter_compass_dot_selected;

    /**
     * Each field is initialised from R.color, so renaming or removing one of these colour
     * resources breaks the build at the matching line here.
     */
    public static final int cartText = R.color.cartText;
    public static final int contactCartText = R.color.contactCartText;
    public static final int section_label_text = R.color.section_label_text;
    public static final int section_label_background = R.color.section_label_background;
    public static final int overlayBackground = R.color.overlayBackground;
    public static final int progressTint = R.color.progressTint;
    public static final int onBoardingOverlay = R.color.onboarding_overlay;
}
