package com.aldevex.models;

import org.json.JSONObject;

/** The agent of a login; agentID "0" when the account is not an agent's. */
public class AgentInfo {
    private final String agentID;

    public AgentInfo(JSONObject json) {
        agentID = json.optString("agentID", "0");
    }

    public String getAgentID() {
        return agentID;
    }
}
