package com.aldevex.startup;

import com.aldevex.BaseApplication;

/** Whether the app's first-launch steps have run on this install. */
public class LaunchState {
    private static final String KEY = "firstLaunchHandled";

    public static boolean isFirstLaunchHandled() {
        return BaseApplication.getPreferences().getBoolean(KEY, false);
    }

    public static void setFirstLaunchHandled() {
        BaseApplication.getPreferences().edit().putBoolean(KEY, true).apply();
    }
}
