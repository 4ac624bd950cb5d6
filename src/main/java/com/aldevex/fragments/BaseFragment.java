/*
 * Base for plain, non-dialog screens, offering the same FragmentNavigator-based theme ids as
 * BaseDialogFragment and a back-press hook that returns false so the host handles back.
 */
package com.aldevex.fragments;

import androidx.fragment.app.Fragment;

@SuppressWarnings("unused")
public abstract class BaseFragment extends Fragment {

    private static final String TAG = BaseFragment.class.getSimpleName();

	public int getThemeResId() {
		return FragmentNavigator.isPhone() ? getTabletThemeResId() : getPhoneThemeResId();
	}

	public int getTabletThemeResId() {
		return FragmentNavigator.CONTAINER_ID;
	}

	public int getPhoneThemeResId() {
		return FragmentNavigator.DEFAULT_CONTAINER_ID;
	}
	
	public boolean onBackPressed() {
		return false;
	}
}
