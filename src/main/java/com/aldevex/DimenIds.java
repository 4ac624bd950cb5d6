/*
 * Names the dimension resources that layout code reads, each field a constant taken from R.dimen;
 * several fields carry a shorter or different name than the resource they point to.
 */
package com.aldevex;

/** Resource ids the code reads by these names. */
public final class DimenIds {
    public static final int dividerHeight = R.dimen.dividerHeight;
    public static final int minPhotoWidth = R.dimen.minPhotoWidth;
    public static final int photoGridSpacing = R.dimen.photoGridSpacing;
    public static final int agent_branding_height = R.dimen.agent_branding_height;
    public static final int defaultStrokeWidth = R.dimen.defaultStrokeWidth;
    public static final int homespotter_icon_width = R.dimen.homespotter_icon_width;
    public static final int homespotter_icon_height = R.dimen.homespotter_icon_height;
    /**
     * imageWidth, imageHeight and compassInset point at homespotter_-prefixed resources under
     * shorter names.
     */
    public static final int imageWidth = R.dimen.homespotter_image_width;
    public static final int imageHeight = R.dimen.homespotter_image_height;
    public static final int compassInset = R.dimen.homespotter_compass_inset;
    public static final int search_row_height = R.dimen.search_row_height;
    public static final int section_label_padding = R.dimen.section_label_padding;
    public static final int section_label_text_size = R.dimen.section_label_text_size;
    public static final int section_spacing = R.dimen.section_spacing;
    public static final int section_divider_height = R.dimen.section_divider_height;
    public static final int graphViewHeight = R.dimen.graphViewHeight;
    public static final int graphViewMaxHeight = R.dimen.graphViewMaxHeight;
    public static final int actionButtonsOffset = R.dimen.actionButtonsOffset;
    public static final int dialogMaxWidth = R.dimen.dialogMaxWidth;
    public static final int mortgageRequestPadding = R.dimen.mortgageRequestPadding;
    public static final int commute_dialog_width = R.dimen.commute_dialog_width;
    /**
     * mlsItemDrawablePadding is the camel-case name for the resource mls_item_drawable_padding.
     */
    public static final int mlsItemDrawablePadding = R.dimen.mls_item_drawable_padding;
    /**
     * photo_grid_spacing and photoGridSpacing point at two separate resources,
     * R.dimen.photo_grid_spacing and R.dimen.photoGridSpacing, so changing the value of one leaves
     * the other as it was.
     */
    public static final int photo_grid_spacing = R.dimen.photo_grid_spacing;
}
