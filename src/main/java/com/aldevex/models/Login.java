package com.aldevex.models;

import org.json.JSONObject;

/** The server's answer to a login (POST /account/login): its status and, on success, the account. */
public class Login {
    private final JSONObject json;

    public Login(JSONObject json) {
        this.json = json;
    }

    /** "success", "error", or null. */
    public String getStatus() {
        return json.isNull("status") ? null : json.optString("status");
    }

    public String getError() {
        return json.optString("error", "");
    }

    /** 1 when a password is needed. */
    public int getErrorType() {
        return json.optInt("errorType");
    }

    /** The whole answer: token, email, username, firstName, lastName, fullName, agent, agentId, vow. */
    public JSONObject getJson() {
        return json;
    }
}
