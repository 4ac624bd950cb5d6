package com.aldevex.http;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.Login;
import com.aldevex.session.DeviceInfo;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** A user's login on the app's server (POST /account/login). Runs off the main thread. */
public class LoginApi {

    /** Logs in; a success is saved with its session (DeviceInfo.saveLogin). */
    public Login login(String username, String password) throws IOException, AldeVexException {
        Login login = login(username, password, true);
        if ("success".equals(login.getStatus())) {
            DeviceInfo.saveLogin(username, password, login, true);
        }
        return login;
    }

    /** The server's answer only; the password is left out when not required. */
    public Login login(String username, String password, boolean passwordRequired) throws IOException, AldeVexException {
        Map<String, String> form = new HashMap<>();
        form.put("email_address", username);
        if (passwordRequired) {
            form.put("password", password);
        }
        return BaseHttpService.getInstance().request(BaseApplication.getBaseUrl() + "/account/login", form,
                BaseHttpService.HttpMethod.POST, body -> new Login(new JSONObject(body)));
    }
}
