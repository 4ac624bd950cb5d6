package com.aldevex.models;

/** An agent of the office roster: here only what a search for the agent's listings needs. */
public class RosterAgent {
    private final String agentListingsId;
    private final String firstName;

    public RosterAgent(String agentListingsId, String firstName) {
        this.agentListingsId = agentListingsId;
        this.firstName = firstName;
    }

    public String getAgentListingsId() {
        return agentListingsId;
    }

    public String getFirstName() {
        return firstName;
    }
}
