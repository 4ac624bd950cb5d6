package com.aldevex.session;

public interface FavoritesListener {
    void onFavoritesChanged(FavoritesSnapshot snapshot);

    /** A favorite was sent to the server; error is null when the server took it. */
    void onFavoriteUpdated(Exception error, String listingNumber);
}
