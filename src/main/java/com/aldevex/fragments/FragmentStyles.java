package com.aldevex.fragments;

/** Theme ids of BaseDialogFragment.getThemeResId that are no container. */
final class FragmentStyles {
    /** Shown as a dialog. */
    static final int MOBILE_DIALOG = -9999;
}
