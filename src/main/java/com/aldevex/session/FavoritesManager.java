/*
 * Binds the shared AccountListings logic to the server's "favorites" list and its configured cap,
 * and passes the listener callbacks on as FavoritesListener calls.
 */
package com.aldevex.session;

import com.aldevex.search.HomeAnnotation;

import java.util.List;
import java.util.Set;

/** The account's favorite listings, kept in step with the server. */
public class FavoritesManager extends AccountListings<FavoritesListener> {
    private static final FavoritesManager instance = new FavoritesManager();

    private FavoritesManager() {
        // The first name sets both the server path ("/account/favorites") and the JSON array that
        // load reads; the second is the config key for the maximum count.
        super("favorites", "mraPropertyMapMaxFavoritePlaces");
    }

    public static FavoritesManager getInstance() {
        return instance;
    }

    public boolean isFavorite(String listingNumber) {
        return contains(listingNumber);
    }

    public boolean addFavorite(int mlsId, String listingNumber) {
        return add(mlsId, listingNumber);
    }

    public void removeFavorite(int mlsId, String listingNumber) {
        remove(mlsId, listingNumber);
    }

    public void setFavorites(List<HomeAnnotation> favorites) {
        set(favorites);
    }

    @Override
    protected void notifyChanged(FavoritesListener listener, Set<String> snapshot) {
        // Each listener gets its own wrapper around the same unmodifiable snapshot.
        listener.onFavoritesChanged(new FavoritesSnapshot(snapshot));
    }

    @Override
    protected void notifyUpdated(FavoritesListener listener, Exception error, String listingNumber) {
        listener.onFavoriteUpdated(error, listingNumber);
    }
}
