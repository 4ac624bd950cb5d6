package com.aldevex.analytics;

import android.app.Activity;

import timber.log.Timber;

/** The app's analytics facade (so far only the screen views the fragment bases report). */
public class HsAnalytics {
    public static void trackScreenView(Activity activity, String screenName) {
        Timber.d("Screen view: %s", screenName);
    }
}
