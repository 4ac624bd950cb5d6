package com.aldevex.util;

/** The app's optional features. */
public class FeatureUtils {

    /** Saved searches are offered wherever a search can be saved. */
    public static boolean isSavedSearchEnabled() {
        return SearchPolicy.canSaveSearch();
    }
}
