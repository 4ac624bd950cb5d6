package com.aldevex.util;

import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.models.SavedSearch;

import java.util.ArrayList;
import java.util.List;

/** Where the account's saved searches are listed, and the list last loaded. */
public class SavedSearchUtils {
    private static List<SavedSearch> searches = new ArrayList<>();

    /** The account's saved searches on the app's server. */
    public static String getXmlQuery() {
        return BaseApplication.getBaseUrl() + "/account/searches";
    }

    /** The account's own saved searches show beside an MLS's (config mraShowAccountSavedSearches). */
    public static boolean isXmlEnabled() {
        return AppConfig.getInstance().getBoolean("mraShowAccountSavedSearches");
    }

    public static void storeSearches(List<SavedSearch> loaded) {
        searches = new ArrayList<>(loaded);
    }
}
