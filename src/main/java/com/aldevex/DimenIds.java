package com.aldevex;

/** Resource ids the code reads by these names. */
public final class DimenIds {
    public static final int dividerHeight = R.dimen.dividerHeight;
    public static final int minPhotoWidth = R.dimen.minPhotoWidth;
    public static final int photoGridSpacing = R.dimen.photoGridSpacing;
    public static final int agent_branding_height = R.dimen.agent_branding_height;
    public static final int defaultStrokeWidth = R.dimen.defaultStrokeWidth;
    public static final int search_row_height = R.dimen.search_row_height;
    public static final int section_label_padding = R.dimen.section_label_padding;
    public static final int section_label_text_size = R.dimen.section_label_text_size;
    public static final int section_spacing = R.dimen.section_spacing;
    public static final int section_divider_height = R.dimen.section_divider_height;
}
