package com.aldevex;

/** Resource ids the code reads by these names. */
public final class BoolRes {
    public static final int conversationListRequiresServerReload = R.bool.conversationListRequiresServerReload;
}
