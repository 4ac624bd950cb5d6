package com.aldevex.http;

import com.aldevex.apis.client.ApiClient;
import com.aldevex.models.ResponseStatus;

/** Asks the server to mail a password reset link. */
public class ForgotPasswordApi {

    /** True when the server sent the mail. */
    public boolean sendReset(String email) {
        ResponseStatus status = ApiClient.getInstance().requestPasswordReset(email);
        return status != null && "success".equals(status.getStatus());
    }
}
