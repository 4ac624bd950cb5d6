/*
 * Models one agent from the office roster, carrying ids, names, a photo, a licence number, flags
 * and a list of extras. The location and office are not fields of their own but are looked up by
 * key in the extras.
 */
package com.aldevex.models;

import android.text.TextUtils;

import com.aldevex.chat.models.ChatModel;

import java.util.ArrayList;
import java.util.List;

/** An agent of the office roster, as the server's roster search answers one. */
public class RosterAgent extends ChatModel {

    public static final Creator<RosterAgent> CREATOR = creator(RosterAgent.class);

    private String agentId;
    private String hsAgentId;
    private String mlsAgentId;
    private String agentListingsId;
    private String firstName;
    private String lastName;
    private String photoUrl;
    private String licenseNumber;
    private boolean brandingAllowed;
    private boolean myListingsEnabled;
    /**
     * Starts empty, so the lookups below can iterate it with no null check.
     */
    private List<RosterAgentExtra> extras = new ArrayList<>();

    public String getAgentId() {
        return agentId;
    }

    public String getHsAgentId() {
        return hsAgentId;
    }

    public String getMlsAgentId() {
        return mlsAgentId;
    }

    public String getAgentListingsId() {
        return agentListingsId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        // A null part counts as empty and the result is trimmed, e.g. "Ann" with a null last name
        // gives "Ann", not "Ann ".
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }

    public String getInitials() {
        // The first letter of each non-empty name, e.g. "Ann" and "Lee" give "AL"; with both empty
        // the result is "".
        return (TextUtils.isEmpty(firstName) ? "" : firstName.substring(0, 1)) + (TextUtils.isEmpty(lastName) ? "" : lastName.substring(0, 1));
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    /** The value of the "Location" extra. */
    public String getLocation() {
        return extra("Location");
    }

    /** The value of the "Office" extra. */
    public String getOfficeName() {
        return extra("Office");
    }

    public boolean isBrandingAllowed() {
        return brandingAllowed;
    }

    public boolean isMyListingsEnabled() {
        return myListingsEnabled;
    }

    public List<RosterAgentExtra> getExtras() {
        // Returns the live list, so changes made by the caller show up in the lookups.
        return extras;
    }

    /**
     * The key match is exact and case-sensitive and the first match wins; with no match the result
     * is null.
     */
    private String extra(String key) {
        for (RosterAgentExtra extra : extras) {
            if (key.equals(extra.getKey())) {
                return extra.getValue();
            }
        }
        return null;
    }
}
