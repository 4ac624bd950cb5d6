package com.aldevex.session;

import java.util.Set;

/** The account's hidden listing numbers at one moment. */
public class HiddenSnapshot {
    private final Set<String> listingNumbers;

    HiddenSnapshot(Set<String> listingNumbers) {
        this.listingNumbers = listingNumbers;
    }

    public Set<String> getListingNumbers() {
        return listingNumbers;
    }
}
