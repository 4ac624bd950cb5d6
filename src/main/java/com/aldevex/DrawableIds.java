/*
 * Names the drawable resources that screens and adapters read, each field a constant taken from
 * R.drawable, some under a name that differs from the resource.
 */
package com.aldevex;

/** Resource ids the code reads by these names. */
public final class DrawableIds {
    public static final int columnToggleCompact = R.drawable.column_toggle_compact;
    public static final int columnToggleExpanded = R.drawable.column_toggle_expanded;

    public static final int no_photo_found = R.drawable.no_photo_found;
    public static final int swipeDeleteIcon = R.drawable.swipe_delete_icon;
    public static final int loadingPlaceholder = R.drawable.loading_placeholder;
    public static final int errorPlaceholder = R.drawable.error_placeholder;
    /**
     * placeholderImage and defaultImage point at homespotter_-prefixed drawables; they are
     * separate from loadingPlaceholder and errorPlaceholder above.
     */
    public static final int placeholderImage = R.drawable.homespotter_placeholder;
    public static final int defaultImage = R.drawable.homespotter_default_image;
    public static final int ic_search = R.drawable.ic_search;
    public static final int ic_search_focused = R.drawable.ic_search_focused;
    public static final int section_divider = R.drawable.section_divider;
    public static final int section_background = R.drawable.section_background;
    public static final int ic_listing = R.drawable.ic_listing;
    public static final int ic_place = R.drawable.ic_place;
    public static final int ic_current_location = R.drawable.ic_current_location;
    public static final int ic_hidden_listings = R.drawable.ic_hidden_listings;
    /**
     * genericIcon, agentIcon, idxMemberIcon and listHubIcon all hold the same id,
     * R.drawable.ic_intro, so these four icons look alike until one of them is pointed at another
     * drawable.
     */
    public static final int genericIcon = R.drawable.ic_intro;
    public static final int agentIcon = R.drawable.ic_intro;
    public static final int idxMemberIcon = R.drawable.ic_intro;
    public static final int listHubIcon = R.drawable.ic_intro;
    public static final int icMlsFlag = R.drawable.ic_mls_flag;
}
