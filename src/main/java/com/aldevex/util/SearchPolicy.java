package com.aldevex.util;

import com.aldevex.FilterCriteria;

/** What the search screen lets the user do with a search. */
public class SearchPolicy {

    /** Every user may save searches; saving asks for a login first. */
    public static boolean canSaveSearch() {
        return true;
    }

    /** A search can be saved unless it is already saved or is the favourites or hidden list. */
    public static boolean canRunSearch(FilterCriteria criteria) {
        return criteria != null && !criteria.isHomeSpotterSavedSearch() && !criteria.isFavoritesOnly()
                && !criteria.isHiddenListingsOnly();
    }
}
