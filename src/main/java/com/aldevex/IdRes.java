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
}
