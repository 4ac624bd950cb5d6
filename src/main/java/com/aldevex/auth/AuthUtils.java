package com.aldevex.auth;

import android.content.SharedPreferences;

import com.aldevex.BaseApplication;
import com.aldevex.auth.session.SessionManager;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.session.DeviceInfo;
import com.aldevex.session.FavoritesManager;
import com.aldevex.session.HiddenListingsManager;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Logs the user in to the app's server (POST /account/login). */
public class AuthUtils {
    private static final AuthUtils instance = new AuthUtils();

    public static AuthUtils getInstance() {
        return instance;
    }

    public static boolean isLoggedIn() {
        return DeviceInfo.isLoggedIn();
    }

    /**
     * Saves the account and starts its session with the server's token, then takes its favorites
     * and hidden listings from the server. A refused login throws with the server's message and
     * leaves the user logged out. Runs off the main thread.
     */
    public void login(String username, String password) throws IOException, AldeVexException {
        Map<String, String> form = new HashMap<>();
        form.put("email_address", username);
        form.put("password", password);
        JSONObject answer = BaseHttpService.getInstance().request(BaseApplication.getBaseUrl() + "/account/login", form,
                BaseHttpService.HttpMethod.POST, JSONObject::new);
        if (!"success".equals(answer.optString("status"))) {
            SessionManager.clearSession();
            throw new AldeVexException(answer.optString("error", "The login failed."));
        }
        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        if (!answer.optString("agentId").isEmpty()) {
            editor.putString("agentId", answer.optString("agentId"));
        }
        editor.putString("username", answer.optString("username", username))
                .putString("email", answer.optString("email", username))
                .putString("firstName", answer.optString("firstName"))
                .putString("lastName", answer.optString("lastName"))
                .putString("fullName", answer.optString("fullName"))
                .putBoolean("agentLoggedIn", answer.optBoolean("agent"))
                .putBoolean("vowAccount", answer.optBoolean("vow"))
                .apply();
        SessionManager.startSession();
        SessionManager.getInstance().setPassword(password);
        SessionManager.getInstance().setAuthToken(answer.optString("token"));
        FavoritesManager.getInstance().load();
        HiddenListingsManager.getInstance().load();
    }
}
