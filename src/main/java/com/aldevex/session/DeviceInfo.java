package com.aldevex.session;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.auth.session.SessionManager;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.models.Login;

import org.json.JSONObject;

import java.io.IOException;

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

    /**
     * Saves a successful login: the account, its password and the server's token, which starts the
     * session, then takes the account's favorites and hidden listings from the server. Runs off
     * the main thread.
     */
    public static void saveLogin(String username, String password, Login login, boolean loggedIn) throws IOException, AldeVexException {
        JSONObject account = login.getJson();
        SharedPreferences.Editor editor = prefs().edit();
        if (!account.optString("agentId").isEmpty()) {
            editor.putString("agentId", account.optString("agentId"));
        }
        editor.putString("username", account.optString("username", username))
                .putString("email", account.optString("email", username))
                .putString("password", password)
                .putString("firstName", account.optString("firstName"))
                .putString("lastName", account.optString("lastName"))
                .putString("fullName", account.optString("fullName"))
                .putBoolean("agentLoggedIn", account.optBoolean("agent"))
                .putBoolean("vowAccount", account.optBoolean("vow"));
        if (account.optBoolean("agent")) {
            // an agent's app is branded to the agent: the agent screens show the agent's own profile
            editor.putString("agentName", account.optString("fullName")).putString("agentFirstName", account.optString("firstName"))
                    .putString("agentLastName", account.optString("lastName")).putString("agentOfficeName", account.optString("officeName"))
                    .putString("agentPhoneNumber", account.optString("phone")).putString("agentEmail", account.optString("email"));
        }
        editor.apply();
        SessionManager.getInstance().setAuthToken(account.optString("token", null));
        if (loggedIn) {
            SessionManager.startSession();
        }
        FavoritesManager.getInstance().load();
        HiddenListingsManager.getInstance().load();
        if (account.optBoolean("agent")) {
            EventBusManager.post(new AgentEvent(null, AgentEvent.Type.BRANDED));
        }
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
            String url = BaseApplication.getBaseUrl() + "/account/logout";
            AccountListings.SERVER.execute(() -> {
                try {
                    http.request(url, new HashMap<>(), BaseHttpService.HttpMethod.POST, null);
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
