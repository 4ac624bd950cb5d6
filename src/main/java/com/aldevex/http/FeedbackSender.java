/*
 * Posts a user's feedback message to the server and reports whether it was accepted.
 */
package com.aldevex.http;

import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;

/** Sends the app's feedback to the server. */
public class FeedbackSender {

    /** True when the server took the message. */
    public boolean sendFeedback(String message) throws AldeVexException, IOException {
        // The path ends with the config's customer short code.
        String url = BaseApplication.getBaseUrl() + "/homespotter/feedback/" + AppConfig.getInstance().getString("mraCustomerShortCode");
        // Yields true only when the JSON answer's status is exactly "success"; a missing status
        // reads as empty and gives false.
        return BaseHttpService.getInstance().request(url, Collections.singletonMap("message", message), BaseHttpService.HttpMethod.POST,
                body -> "success".equals(new JSONObject(body).optString("status")));
    }
}
