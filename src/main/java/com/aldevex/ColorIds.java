package com.aldevex;

/** Resource ids the code reads by these names. */
public final class ColorIds {
    public static final int toolbarColor = R.color.toolbarColor;
}
