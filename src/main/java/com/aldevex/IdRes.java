package com.aldevex;

/** Resource ids the code reads by these names. */
public final class IdRes {
    public static final int image_count = R.id.image_count;
}
