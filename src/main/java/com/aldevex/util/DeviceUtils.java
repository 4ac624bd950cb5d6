/*
 * Tells tablets from phones, either through the application or by a smallest screen width of 600dp
 * or more.
 */
package com.aldevex.util;

import android.content.Context;

import com.aldevex.BaseApplication;

/** Device class checks. */
public final class DeviceUtils {

	private DeviceUtils() {
	}

	public static boolean isTablet() {
		return BaseApplication.isTablet();
	}

	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}
}
