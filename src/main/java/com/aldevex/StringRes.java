/*
 * Names the seven strings of the maps install and update prompts: a title, message and button for
 * installing, and a title, message, dismiss and button for updating.
 */
package com.aldevex;

/** Resource ids the code reads by these names. */
public final class StringRes {
    public static final int maps_install_title = R.string.maps_install_title;
    public static final int maps_install_message = R.string.maps_install_message;
    public static final int maps_install_button = R.string.maps_install_button;
    public static final int maps_update_title = R.string.maps_update_title;
    public static final int maps_update_message = R.string.maps_update_message;
    public static final int maps_update_dismiss = R.string.maps_update_dismiss;
    public static final int maps_update_button = R.string.maps_update_button;

}
