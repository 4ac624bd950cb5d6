package com.aldevex.apis.client;

import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/** Calls on the app's server that need no login. */
public class ApiClient {
    private static final ApiClient instance = new ApiClient();

    public static ApiClient getInstance() {
        return instance;
    }

    /** Asks the server (config "mraForgotPasswordUrl") to mail a reset link; null when the request fails. */
    public ResponseStatus requestPasswordReset(String email) {
        Map<String, String> form = new HashMap<>();
        form.put("email_address", email);
        try {
            return BaseHttpService.getInstance().request(AppConfig.getInstance().getString("mraForgotPasswordUrl"), form,
                    BaseHttpService.HttpMethod.POST, new ResponseStatusMapper());
        } catch (AldeVexException | IOException e) {
            Timber.e(e, "Password reset request failed");
            return null;
        }
    }
}
