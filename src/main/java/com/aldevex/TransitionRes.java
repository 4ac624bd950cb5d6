package com.aldevex;

/** Resource ids the code reads by these names. */
public final class TransitionRes {
    public static final int sharedElementTransition = R.transition.shared_element;
}
