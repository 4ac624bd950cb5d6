package com.aldevex.models;

/** A field of a roster agent ("Office", "Phone", ...), with what a tap on it does. */
public class RosterAgentExtra {

    public enum Action { NONE, EMAIL, PHONE, HTTP, HTTPS }

    private String key;
    private String value;
    private Action action = Action.NONE;
    private String actionValue;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public Action getAction() {
        return action;
    }

    public String getActionValue() {
        return actionValue;
    }

    /** A web address is shown as a link. */
    public boolean isLink() {
        return action == Action.HTTP || action == Action.HTTPS;
    }
}
