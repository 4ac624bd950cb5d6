package com.aldevex;

/** Resource ids the code reads by these names. */
public final class AnimRes {
    public static final int fragmentIn = R.anim.fade_in;
    public static final int fragmentOut = R.anim.fade_out;
}
