package com.aldevex.models;

import org.json.JSONObject;

/** What sharing the app sends: a subject and a message with the app's link. */
public class ShareInfo {
    private final String subject;
    private final String message;

    public ShareInfo(JSONObject json) {
        subject = json.optString("subject");
        message = json.optString("message");
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }
}
