/*
 * Names string resources for the code to read, each field a constant copied from R.string under
 * the resource's own name, so renaming or removing one of those strings breaks the build at the
 * matching line here.
 */
package com.aldevex;

/** Resource ids the code reads by these names. */
public final class StringIds {
    public static final int search_tab_title = R.string.search_tab_title;
    public static final int vow_canceled_title = R.string.vow_canceled_title;
    public static final int vow_canceled_message = R.string.vow_canceled_message;
    public static final int hidden_listings = R.string.hidden_listings;
    /**
     * search_hint and search_hint_tablet are two separate strings; nothing here picks between
     * them, the caller reads the one it needs.
     */
    public static final int search_hint = R.string.search_hint;
    public static final int search_hint_tablet = R.string.search_hint_tablet;
    public static final int reset_search = R.string.reset_search;
    public static final int mls_number_category = R.string.mls_number_category;
    public static final int default_option = R.string.default_option;
    public static final int eula_text = R.string.eula_text;
    public static final int eula_title = R.string.eula_title;
    public static final int location_not_found_title = R.string.location_not_found_title;
    public static final int location_not_found_message = R.string.location_not_found_message;
    public static final int dialog_ok = R.string.dialog_ok;
    public static final int current_location = R.string.current_location;
    public static final int commute_time = R.string.commute_time;
    public static final int photo_load_message = R.string.photo_load_message;
    public static final int tab_photo = R.string.tab_photo;
    public static final int action_busy_connecting = R.string.action_busy_connecting;
    public static final int default_country_name = R.string.default_country_name;
    /**
     * error_title is also the title BaseActivity.showError puts over its dialog, though it reads
     * it straight from R.string.
     */
    public static final int error_title = R.string.error_title;
    public static final int login = R.string.login;
    public static final int login_error_title = R.string.login_error_title;
}
