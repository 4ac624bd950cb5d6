package com.aldevex.models;

import org.json.JSONObject;

/** An MLS to choose, in its group (the nearby ones, or a state); a heading of a group has id -1. */
public class MLS {
    private final int id;
    private final String name;
    private final String group;
    private final boolean flagged;

    /** The heading of a group. */
    public MLS(String group) {
        this.id = -1;
        this.name = null;
        this.group = group;
        this.flagged = false;
    }

    public MLS(JSONObject json, String group) {
        this.id = json.optInt("id");
        this.name = json.optString("name");
        this.group = group;
        this.flagged = json.optBoolean("flagged");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    /** Not served by the app yet: shown with a flag and left out of a filtered list. */
    public boolean isFlagged() {
        return flagged;
    }
}
