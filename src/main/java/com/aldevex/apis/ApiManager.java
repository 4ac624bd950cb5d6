package com.aldevex.apis;

import com.aldevex.auth.AuthUtils;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.exceptions.ServerException;

/** The account's API on the app's server. */
public class ApiManager {
    private static final ApiManager instance = new ApiManager();

    public static ApiManager getInstance() {
        return instance;
    }

    public boolean isLoggedIn() {
        return AuthUtils.isLoggedIn();
    }

    /** The HTTP status of a server's refusal, -1 for another error with a message for the user, else 0. */
    public static int getErrorCode(Exception ex) {
        if (ex instanceof ServerException) {
            return ((ServerException) ex).getCode();
        }
        return ex instanceof AldeVexException ? -1 : 0;
    }
}
