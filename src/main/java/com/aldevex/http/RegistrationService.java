/*
 * Sends a user's email address and password as a POST form and returns the server's status.
 */
package com.aldevex.http;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Registers an existing user's account for VOW listings (POST /account/vow). */
public class RegistrationService {

    public ResponseStatus register(String username, String password) throws IOException, AldeVexException {
        Map<String, String> form = new HashMap<>();
        form.put("email_address", username);
        form.put("password", password);
        // The URL is built from BaseApplication.getBaseUrl on each call, and the answer is mapped
        // by ResponseStatusMapper as in RegistrationApi.
        return BaseHttpService.getInstance().request(BaseApplication.getBaseUrl() + "/account/vow", form,
                BaseHttpService.HttpMethod.POST, new ResponseStatusMapper());
    }
}
