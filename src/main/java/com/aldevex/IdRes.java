package com.aldevex;

/** Resource ids the code reads by these names. */
public final class IdRes {
    public static final int mlsButton = R.id.mls_button;
    public static final int emailButton = R.id.email_button;
    public static final int smsButton = R.id.sms_button;
    public static final int clearButton = R.id.clear_button;
    public static final int options_list = R.id.options_list;
    public static final int propertyList = R.id.property_list;
    public static final int image_count = R.id.image_count;
    public static final int search_criteria = R.id.search_criteria;
    public static final int search_text = R.id.search_text;
    public static final int search_button = R.id.search_button;
    public static final int search_header = R.id.search_header;
    public static final int suggestion_list = R.id.suggestion_list;
    public static final int reset_search_row = R.id.reset_search_row;
    public static final int save_search_button = R.id.save_search_button;
    public static final int search_options = R.id.search_options;
    public static final int row_label = R.id.row_label;
    public static final int row_value = R.id.row_value;
    public static final int row_switch = R.id.row_switch;
    public static final int row_toggle = R.id.row_toggle;
    public static final int row_toggle_first = R.id.row_toggle_first;
    public static final int row_toggle_second = R.id.row_toggle_second;
    public static final int row_slider = R.id.row_slider;
}
