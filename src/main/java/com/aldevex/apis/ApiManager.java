package com.aldevex.apis;

import com.aldevex.BaseApplication;
import com.aldevex.auth.AuthUtils;
import com.aldevex.auth.session.SessionManager;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.exceptions.ServerException;
import com.aldevex.models.AgentInfo;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** The account's API on the app's server. */
public class ApiManager {
    private static final ApiManager instance = new ApiManager();

    public static ApiManager getInstance() {
        return instance;
    }

    public boolean isLoggedIn() {
        return AuthUtils.isLoggedIn();
    }

    /**
     * Logs an agent in again (POST /agent/login) and keeps the new token; a wrong password throws
     * UnauthorizedException. Runs off the main thread.
     */
    public AgentInfo login(String username, String password) throws AldeVexException, IOException {
        Map<String, String> form = new HashMap<>();
        form.put("username", username);
        form.put("password", password);
        JSONObject answer = BaseHttpService.getInstance().request(BaseApplication.getBaseUrl() + "/agent/login", form,
                BaseHttpService.HttpMethod.POST, JSONObject::new);
        if (!answer.isNull("token")) {
            SessionManager.getInstance().setAuthToken(answer.optString("token"));
        }
        return new AgentInfo(answer);
    }

    /** The HTTP status of a server's refusal, -1 for another error with a message for the user, else 0. */
    public static int getErrorCode(Exception ex) {
        if (ex instanceof ServerException) {
            return ((ServerException) ex).getCode();
        }
        return ex instanceof AldeVexException ? -1 : 0;
    }
}
