/*
 * Follows a logged-in account's favorites through FavoritesManager to the server and back, and
 * also covers refused logins and password-reset mail. A listener records each FavoritesManager
 * callback in updates: the snapshot's listing numbers, or for a single favorite its error or
 * listing number. Favorite changes are sent on AccountListings.SERVER and their answers come back
 * on the main looper. Tests therefore call awaitServer between a change and any check of the
 * server store or of updates.
 */
package com.aldevex.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.aldevex.BaseApplication;
import com.aldevex.apis.client.ApiClient;
import com.aldevex.auth.AuthUtils;
import com.aldevex.auth.session.SessionManager;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountSessionTest {
    private StubServer server;
    /**
     * JUnit makes a new instance for each test method, so updates starts empty and index 0 is that
     * test's first callback.
     */
    private final List<Object> updates = new ArrayList<>();
    private final FavoritesListener listener = new FavoritesListener() {
        @Override
        public void onFavoritesChanged(FavoritesSnapshot snapshot) {
            updates.add(snapshot.getListingNumbers());
        }

        @Override
        public void onFavoriteUpdated(Exception error, String listingNumber) {
            updates.add(error != null ? error : listingNumber);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start(0);
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
        // The listener goes onto the FavoritesManager singleton, so teardown must remove it or
        // later tests would keep filling this instance's list.
        FavoritesManager.getInstance().addListener(listener);
    }

    @After
    public void stopServer() throws Exception {
        FavoritesManager.getInstance().removeListener(listener);
        // Clearing before awaitServer lets the logout request it queues reach the server before
        // the server stops.
        DeviceInfo.clear();
        awaitServer();
        server.stop();
        BaseApplication.setBaseUrlOverride(null);
    }

    /** Lets the account's requests finish and their answers reach the main thread. */
    private void awaitServer() throws Exception {
        AccountListings.SERVER.submit(() -> { }).get();
        // Idling the main looper runs the messages the answers posted there, which is where the
        // listener callbacks arrive.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonArray favoritesOnServer() {
        // Gson's getAsJsonArray gives null when the account has no favorites member, as in the
        // refused-session test.
        return server.getStore().accounts.get("pat@example.com").getAsJsonArray("favorites");
    }

    @Test
    public void aFavoriteAddedThenRemovedReachesTheServer() throws Exception {
        AuthUtils.getInstance().login("pat@example.com", "secret1");
        assertTrue(AuthUtils.isLoggedIn());
        assertTrue(DeviceInfo.hasAccount());

        FavoritesManager favorites = FavoritesManager.getInstance();
        // addFavorite returns true and marks the listing locally at once, before the server has
        // answered.
        assertTrue(favorites.addFavorite(12, "4820137"));
        assertTrue(favorites.isFavorite("4820137"));
        awaitServer();
        // The server stores each favorite as an object holding the first argument as mlsId and the
        // listing number as mls.
        assertEquals("[{\"mlsId\":12,\"mls\":\"4820137\"}]", favoritesOnServer().toString());
        // A favorite saved without error reports its listing number to onFavoriteUpdated.
        assertEquals("4820137", updates.get(0));

        favorites.removeFavorite(12, "4820137");
        awaitServer();
        assertEquals(0, favoritesOnServer().size());
        assertFalse(favorites.isFavorite("4820137"));

        // a new login takes the account's favorites from the server
        favorites.addFavorite(12, "4820137");
        awaitServer();
        // Clearing only the local favorites shows that the next login fills them again from the
        // server's copy.
        favorites.clear();
        AuthUtils.getInstance().login("pat@example.com", "secret1");
        assertTrue(favorites.isFavorite("4820137"));

        String token = SessionManager.getInstance().getAuthToken();
        assertTrue(server.getStore().tokens.containsKey(token));
        // Logging out drops the token on the server and also empties the local favorites.
        DeviceInfo.clear();
        awaitServer();
        assertFalse(server.getStore().tokens.containsKey(token));
        assertFalse(AuthUtils.isLoggedIn());
        assertFalse(favorites.isFavorite("4820137"));
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheSessionStaysLoggedOut() throws Exception {
        try {
            AuthUtils.getInstance().login("pat@example.com", "wrong");
            fail();
        } catch (AldeVexException e) {
            // A wrong password surfaces as an AldeVexException carrying the message shown to the
            // user.
            assertEquals("The email and password didn't match an account. Please try again.", e.getMessage());
        }
        assertFalse(AuthUtils.isLoggedIn());
        assertFalse(DeviceInfo.hasSession());
        assertTrue(server.getStore().tokens.isEmpty());

        // without a session the server refuses a favorite, and it is taken back
        assertTrue(FavoritesManager.getInstance().addFavorite(12, "4820137"));
        awaitServer();
        assertTrue(updates.get(0) instanceof UnauthorizedException);
        assertFalse(FavoritesManager.getInstance().isFavorite("4820137"));
        assertNull(favoritesOnServer());
    }

    @Test
    public void aPasswordResetIsMailedToKnownAccountsOnly() {
        assertEquals("success", ApiClient.getInstance().requestPasswordReset("pat@example.com").getStatus());
        assertEquals("pat@example.com", server.getStore().logged("mail").get(0).getAsJsonObject().get("to").getAsString());
        assertEquals("No account was found for that email.", ApiClient.getInstance().requestPasswordReset("nobody@example.com").getError());
        // An unknown address gets an error and no mail, so the mail log still holds only the first
        // entry.
        assertEquals(1, server.getStore().logged("mail").size());
    }
}
