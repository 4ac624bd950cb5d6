package com.aldevex;

/** Resource ids the code reads by these names. */
public final class Styles {
    public static final int fullScreenTheme = R.style.fullScreenTheme;
    public static final int contentTheme = R.style.contentTheme;
    public static final int alertContentTheme = R.style.alertContentTheme;
    public static final int alertDialogTheme = R.style.alertDialogTheme;
}
