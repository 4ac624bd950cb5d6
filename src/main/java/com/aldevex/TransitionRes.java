package com.aldevex;

/** Resource ids the code reads by these names. */
public final class TransitionRes {
    public static final int sharedElementTransition = R.transition.shared_element;
    public static final int sharedImage = R.transition.mra_shared_element_transition;
}
