package com.aldevex.models;

import com.aldevex.chat.models.ChatModel;

/** An agent a consumer can brand the app to, as the server's chat describes one. */
public class Agent extends ChatModel {

    public static final Creator<Agent> CREATOR = creator(Agent.class);

    private String agentId;
    private String firstName;
    private String lastName;
    private String photoUrl;
    private boolean idxDisabled;

    public String getAgentId() {
        return agentId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public boolean isIdxDisabled() {
        return idxDisabled;
    }
}
