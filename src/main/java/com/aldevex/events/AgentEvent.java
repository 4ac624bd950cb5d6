package com.aldevex.events;

import com.aldevex.models.Agent;

/** The branded agent, or the agent's own profile, changed. */
public class AgentEvent {

    public enum Type { BRANDED }

    private final Agent agent;
    private final Type type;

    public AgentEvent(Agent agent, Type type) {
        this.agent = agent;
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
