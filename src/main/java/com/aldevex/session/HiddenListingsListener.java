package com.aldevex.session;

public interface HiddenListingsListener {
    void onHiddenChanged(HiddenSnapshot snapshot);

    /** A hidden listing was sent to the server; error is null when the server took it. */
    void onHiddenUpdated(Exception error, String listingNumber);
}
