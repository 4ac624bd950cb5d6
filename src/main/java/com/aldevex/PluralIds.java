package com.aldevex;

/** Resource ids the code reads by these names. */
public final class PluralIds {
    public static final int conversationsDeleted = R.plurals.conversationsDeleted;
    public static final int loanTermYears = R.plurals.loanTermYears;
}
