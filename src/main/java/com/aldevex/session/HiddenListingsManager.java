/*
 * Binds the shared AccountListings logic to the server's "hidden" list and its configured cap, and
 * passes the listener callbacks on as HiddenListingsListener calls.
 */
package com.aldevex.session;

import com.aldevex.search.HomeAnnotation;

import java.util.List;
import java.util.Set;

/** The account's hidden listings, kept in step with the server. */
public class HiddenListingsManager extends AccountListings<HiddenListingsListener> {
    private static final HiddenListingsManager instance = new HiddenListingsManager();

    private HiddenListingsManager() {
        // The first name sets both the server path ("/account/hidden") and the JSON array that
        // load reads; the second is the config key for the maximum count.
        super("hidden", "mraPropertyMapMaxHiddenPlaces");
    }

    public static HiddenListingsManager getInstance() {
        return instance;
    }

    public boolean isHidden(String listingNumber) {
        return contains(listingNumber);
    }

    public boolean hide(int mlsId, String listingNumber) {
        return add(mlsId, listingNumber);
    }

    public void unhide(int mlsId, String listingNumber) {
        remove(mlsId, listingNumber);
    }

    public void setHiddenListings(List<HomeAnnotation> hidden) {
        set(hidden);
    }

    @Override
    protected void notifyChanged(HiddenListingsListener listener, Set<String> snapshot) {
        // Each listener gets its own wrapper around the same unmodifiable snapshot.
        listener.onHiddenChanged(new HiddenSnapshot(snapshot));
    }

    @Override
    protected void notifyUpdated(HiddenListingsListener listener, Exception error, String listingNumber) {
        listener.onHiddenUpdated(error, listingNumber);
    }
}
