/*
 * Builds a list fragment with a showTitle argument. showMessage calls ViewUtils.animateVisibility
 * on the search field with false and a zero duration.
 */
package com.aldevex.fragments;

import android.os.Bundle;

import com.aldevex.util.ViewUtils;

public class ShowTitleFragment extends MlsListFragment {

    public static ShowTitleFragment newInstance(boolean hasTitle) {
        Bundle args = new Bundle();
        args.putBoolean("showTitle", hasTitle);

        ShowTitleFragment fragment = new ShowTitleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void showMessage() {
        ViewUtils.animateVisibility(getActivity(), searchField, false, 0L);
    }
}
