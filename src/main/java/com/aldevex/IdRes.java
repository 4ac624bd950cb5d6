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
    public static final int contentContainer = R.id.contentContainer;
    public static final int conversationListContent = R.id.conversationListContent;
    public static final int composeFab = R.id.composeFab;
    public static final int selectionFab = R.id.selectionFab;
    public static final int deleteFab = R.id.deleteFab;
    public static final int refreshLayout = R.id.refreshLayout;
    public static final int emptyContainer = R.id.emptyContainer;
    public static final int emptyTitle = R.id.emptyTitle;
    public static final int emptySubtitle = R.id.emptySubtitle;
    public static final int errorContainer = R.id.errorContainer;
    public static final int conversationList = R.id.conversationList;
    public static final int chat_container = R.id.chat_container;
    public static final int message_list = R.id.message_list;
    public static final int message_input = R.id.message_input;
    public static final int scroll_to_bottom = R.id.scroll_to_bottom;
    public static final int autocomplete_list = R.id.autocomplete_list;
    public static final int contact_bar = R.id.contact_bar;
    public static final int contacts_list = R.id.contacts_list;
    public static final int agent_branding = R.id.agent_branding;
    public static final int agent_image = R.id.agent_image;
    public static final int agent_brand_button = R.id.agent_brand_button;
    public static final int empty_state = R.id.empty_state;
    public static final int error_view = R.id.error_view;
    public static final int message_property = R.id.message_property;
    public static final int mlsButton = R.id.mls_button;
    public static final int emailButton = R.id.email_button;
    public static final int smsButton = R.id.sms_button;
    public static final int clearButton = R.id.clear_button;
    public static final int options_list = R.id.options_list;
    public static final int propertyList = R.id.property_list;
    public static final int image_count = R.id.image_count;
    public static final int home_spotter_preview = R.id.home_spotter_preview;
    public static final int home_spotter_overlay = R.id.home_spotter_overlay;
    public static final int navigation_menu = R.id.navigation_menu;
    public static final int loading_view = R.id.loading_view;
    public static final int status_text = R.id.status_text;
}
