package com.aldevex;

/** Resource ids the code reads by these names. */
public final class DimenIds {
    public static final int defaultStrokeWidth = R.dimen.defaultStrokeWidth;
}
