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
    public static final int pinDigit1 = R.id.pinDigit1;
    public static final int pinDigit2 = R.id.pinDigit2;
    public static final int pinDigit3 = R.id.pinDigit3;
    public static final int pinDigit4 = R.id.pinDigit4;
    public static final int pinDigits = R.id.pinDigits;
    public static final int createPinButton = R.id.createPinButton;
    public static final int cancelPinButton = R.id.cancelPinButton;
    public static final int forgotPinButton = R.id.forgotPinButton;
    public static final int pinError = R.id.pinError;
    public static final int pinEntrySection = R.id.pinEntrySection;
    public static final int pinLockedView = R.id.pinLockedView;
    public static final int pinSuccessView = R.id.pinSuccessView;
}
