package com.aldevex.session;

import java.util.Set;

/** The account's favorite listing numbers at one moment. */
public class FavoritesSnapshot {
    private final Set<String> listingNumbers;

    FavoritesSnapshot(Set<String> listingNumbers) {
        this.listingNumbers = listingNumbers;
    }

    public Set<String> getListingNumbers() {
        return listingNumbers;
    }
}
