package com.aldevex;

/** Resource ids the code reads by these names. */
public final class DimenIds {
    public static final int agent_branding_height = R.dimen.agent_branding_height;
    public static final int defaultStrokeWidth = R.dimen.defaultStrokeWidth;
}
