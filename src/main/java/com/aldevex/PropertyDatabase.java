package com.aldevex;

/** Listing-wide constants of the map: the drawable state of a favourite listing's pin. */
public class PropertyDatabase {
    public static final int favoriteStateAttr = R.attr.state_favorite;
}
