package com.aldevex;

/** Resource ids the code reads by these names. */
public final class DimenIds {
    public static final int dividerHeight = R.dimen.dividerHeight;
    public static final int minPhotoWidth = R.dimen.minPhotoWidth;
    public static final int photoGridSpacing = R.dimen.photoGridSpacing;
    public static final int agent_branding_height = R.dimen.agent_branding_height;
    public static final int defaultStrokeWidth = R.dimen.defaultStrokeWidth;
}
