package com.aldevex;

/** Resource ids the code reads by these names. */
public final class DrawableIds {
    public static final int swipeDeleteIcon = R.drawable.swipe_delete_icon;
}
