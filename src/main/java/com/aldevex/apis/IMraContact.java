/*
 * Wraps a contact's JSON object and reads each field on demand with optString, so a missing field
 * reads as an empty string rather than null. The carts, saved searches and auto emails lists are
 * built anew on each call into MraCartInfo objects tagged with their kind. Parcelling sends the
 * JSON text through JsonParcelable.
 */
package com.aldevex.apis;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An agent's contact as the server sends it: {"id", "firstName", "lastName", "email",
 * "primaryPhone", "officePhone", "cellPhone"}, with "carts", "savedSearches" and "autoEmails"
 * once fetched whole. Contacts are equal when their ids are.
 */
public class IMraContact extends JsonParcelable {

    public enum Type { SavedSearches, AutoEmails }

    public IMraContact(JSONObject json) {
        super(json);
    }

    public String getId() {
        return json.optString("id");
    }

    public String getFirstName() {
        return json.optString("firstName");
    }

    public String getLastName() {
        return json.optString("lastName");
    }

    public String getDisplayName() {
        // Trimming drops the joining space when a name part is empty: first "Ann" with an empty
        // last name gives "Ann " and then "Ann".
        return (getFirstName() + " " + getLastName()).trim();
    }

    public String getEmailAddress() {
        return json.optString("email");
    }

    public String getPrimaryPhone() {
        return json.optString("primaryPhone");
    }

    public String getOfficePhone() {
        return json.optString("officePhone");
    }

    public String getCellPhone() {
        return json.optString("cellPhone");
    }

    public List<MraCartInfo> getCarts() {
        return carts("carts", MraCartInfo.CartType.Cart);
    }

    /**
     * Type has two values, so every value other than SavedSearches reads the "autoEmails" array.
     */
    public List<MraCartInfo> getObjects(Type type) {
        return type == Type.SavedSearches ? carts("savedSearches", MraCartInfo.CartType.SavedSearch)
                : carts("autoEmails", MraCartInfo.CartType.AutoEmail);
    }

    private List<MraCartInfo> carts(String key, MraCartInfo.CartType type) {
        List<MraCartInfo> carts = new ArrayList<>();
        JSONArray items = json.optJSONArray(key);
        // A missing or non-array key gives an empty list.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            carts.add(new MraCartInfo(item.optString("id"), item.optString("name"), item.optInt("count"), type));
        }
        return carts;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IMraContact && TextUtils.equals(getId(), ((IMraContact) o).getId());
    }

    @Override
    public int hashCode() {
        // Matches equals: optString gives an empty id for a contact without one, so such contacts
        // compare equal and share a hash.
        return getId().hashCode();
    }

    /**
     * Unparcelling parses the written JSON text and passes it to the JSONObject constructor.
     */
    public static final Creator<IMraContact> CREATOR = creator(IMraContact::new, IMraContact[]::new);
}
