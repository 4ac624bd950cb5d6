package com.aldevex;

/** Resource ids the code reads by these names. */
public final class IntegerIds {
    public static final int photo_grid_column_count = R.integer.photo_grid_column_count;
}
