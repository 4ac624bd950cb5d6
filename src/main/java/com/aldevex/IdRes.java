package com.aldevex;

/** Resource ids the code reads by these names. */
public final class IdRes {
    public static final int balloon_top_container = R.id.balloon_top_container;
    public static final int balloon_click_container = R.id.balloon_click_container;
    public static final int balloon_content_container = R.id.balloon_content_container;
    public static final int balloon_top_arrow = R.id.balloon_top_arrow;
    public static final int balloon_bottom_arrow = R.id.balloon_bottom_arrow;

    public static final int toolbar = R.id.toolbar;
    public static final int commute_time = R.id.commute_time;
    public static final int listing_details_widgets = R.id.listing_details_widgets;
    public static final int viewpager = R.id.viewpager;
    public static final int closeImageButton = R.id.closeImageButton;
    public static final int photoCounter = R.id.photoCounter;
    public static final int photoGrid = R.id.photoGrid;
    public static final int photoOverlay = R.id.photoOverlay;
    public static final int expandedPhotoContainer = R.id.expandedPhotoContainer;
    public static final int mlsButton = R.id.mls_button;
    public static final int emailButton = R.id.email_button;
    public static final int smsButton = R.id.sms_button;
    public static final int clearButton = R.id.clear_button;
    public static final int options_list = R.id.options_list;
    public static final int propertyList = R.id.property_list;
    public static final int image_count = R.id.image_count;
}
