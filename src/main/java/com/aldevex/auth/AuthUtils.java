package com.aldevex.auth;

import com.aldevex.BaseApplication;
import com.aldevex.auth.session.SessionManager;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.models.Login;
import com.aldevex.session.DeviceInfo;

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
     * Saves the account with its session (DeviceInfo.saveLogin). A refused login throws with the
     * server's message and leaves the user logged out. Runs off the main thread.
     */
    public void login(String username, String password) throws IOException, AldeVexException {
        Map<String, String> form = new HashMap<>();
        form.put("email_address", username);
        form.put("password", password);
        Login login = BaseHttpService.getInstance().request(BaseApplication.getBaseUrl() + "/account/login", form,
                BaseHttpService.HttpMethod.POST, body -> new Login(new JSONObject(body)));
        if (!"success".equals(login.getStatus())) {
            SessionManager.clearSession();
            throw new AldeVexException(login.getError().isEmpty() ? "The login failed." : login.getError());
        }
        DeviceInfo.saveLogin(username, password, login, true);
    }
}
