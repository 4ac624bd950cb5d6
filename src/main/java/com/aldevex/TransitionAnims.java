package com.aldevex;

/** Resource ids the code reads by these names. */
public final class TransitionAnims {
    public static final int enterAnim = R.anim.chat_enter;
    public static final int exitAnim = R.anim.chat_exit;
}
