/*
 * Holds a generic server status answer: status, error texts, messages, an agent id and an
 * auto-login flag, all read once in the constructor.
 */
package com.aldevex.models;

import org.json.JSONObject;

/** The server's answer to a request that only reports how it went. */
public class ResponseStatus {
    private String status;
    private String error;
    private String errorTitle;
    private String message;
    private String dialogMessage;
    private String agentId;
    private boolean skipAutoLogin;

    /**
     * Leaves every string null and skipAutoLogin false.
     */
    public ResponseStatus() {
    }

    public ResponseStatus(JSONObject json) {
        status = optString(json, "status");
        error = optString(json, "error");
        errorTitle = optString(json, "errorTitle");
        message = optString(json, "message");
        dialogMessage = optString(json, "dialogMessage");
        agentId = optString(json, "agentId");
        skipAutoLogin = json.optBoolean("skipAutoLogin");
    }

    /**
     * isNull is true for a missing key or JSON null, so either one yields null rather than the ""
     * that optString would give.
     */
    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public String getStatus() {
        return status;
    }

    public boolean hasErrorStatus() {
        // Case-insensitive, so "ERROR" counts; a null status is never an error.
        return "error".equalsIgnoreCase(status);
    }

    public String getError() {
        return error;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public String getMessage() {
        return message;
    }

    public String getDialogMessage() {
        return dialogMessage;
    }

    public String getAgentId() {
        return agentId;
    }

    public boolean shouldSkipAutoLogin() {
        return skipAutoLogin;
    }
}
