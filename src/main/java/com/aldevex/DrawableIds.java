package com.aldevex;

/** Resource ids the code reads by these names. */
public final class DrawableIds {
    public static final int loadingPlaceholder = R.drawable.loading_placeholder;
    public static final int errorPlaceholder = R.drawable.error_placeholder;
}
