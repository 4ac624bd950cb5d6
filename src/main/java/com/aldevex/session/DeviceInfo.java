package com.aldevex.session;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.auth.session.SessionManager;
import com.aldevex.config.AppConfig;
import com.aldevex.http.BaseHttpService;

import java.util.HashMap;

import timber.log.Timber;

/** The account logged in on this device, as saved in the app's preferences. */
public class DeviceInfo {

    private static SharedPreferences prefs() {
        return BaseApplication.getPreferences();
    }

    public static boolean isLoggedIn() {
        return prefs().getBoolean("loggedIn", false);
    }

    public static void setLoggedIn(boolean loggedIn) {
        SessionManager.setLoggedIn(loggedIn);
    }

    public static boolean hasAccount() {
        return isLoggedIn() && !TextUtils.isEmpty(getUsername());
    }

    /** True while the server's login token is held. */
    public static boolean hasSession() {
        return SessionManager.getInstance().getAuthToken() != null;
    }

    public static String getUsername() {
        return prefs().getString("username", null);
    }

    public static String getAccountEmail() {
        return prefs().getString("email", null);
    }

    public static boolean isFavoritesEnabled() {
        return hasAccount() || AppConfig.getInstance().isEnabled("mraEnableAgentFavorites");
    }

    /**
     * Logs out: ends the session on the server (in the background) and forgets the password, the
     * token, the favorites and hidden listings. The username and email stay to fill the next login.
     */
    public static void clear() {
        if (hasSession()) {
            BaseHttpService http = BaseHttpService.getInstance();
            AccountListings.SERVER.execute(() -> {
                try {
                    http.request(BaseApplication.getBaseUrl() + "/account/logout", new HashMap<>(), BaseHttpService.HttpMethod.POST, null);
                } catch (Exception e) {
                    Timber.e(e, "Logout failed on the server");
                }
            });
        }
        prefs().edit().remove("agentLoggedIn").apply();
        SessionManager.clearSession();
        FavoritesManager.getInstance().clear();
        HiddenListingsManager.getInstance().clear();
    }
}
