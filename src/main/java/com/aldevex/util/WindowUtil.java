package com.aldevex.util;

import android.app.Activity;
import android.view.View;

/** Window-level styling. */
public final class WindowUtil {

	private WindowUtil() {
	}

	/** Gives a bar the theme's primary colour, like the toolbar. */
	public static void applyTheme(Activity activity, View bar) {
		if (activity != null && bar != null) {
			bar.setBackgroundColor(ThemeUtils.themeColor(activity, androidx.appcompat.R.attr.colorPrimary));
		}
	}
}
