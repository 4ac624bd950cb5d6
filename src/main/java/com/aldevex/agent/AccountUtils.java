package com.aldevex.agent;

import com.aldevex.config.AppConfig;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;

import java.util.ArrayList;

/** The account's standing: here only what searches need. */
public class AccountUtils {

    /** VOW (listings shown only to accounts that agree to its terms) is on when the config restricts fields. */
    public static boolean isVowEnabled() {
        ArrayList<?> restricted = AppConfig.getInstance().getBundleList("mraVowRestrictedFieldList");
        return restricted != null && !restricted.isEmpty();
    }

    /** The statuses an "all with" search under VOW covers: every configured status. */
    public static ArrayList<OptionItem> getVowStatusList() {
        OptionList statuses = AppConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
        return statuses == null ? null : new ArrayList<>(statuses.items);
    }
}
