/*
 * Holds a saved search as a cart entry of type SavedSearch, with a name, a description and
 * optional filter criteria. The editable, name-editable and deletable checks all depend only on
 * whether criteria are present. Equality, hashing and parceling are all keyed on the id.
 */
package com.aldevex.models;

import android.os.Parcel;

import com.aldevex.FilterCriteria;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.http.SearchParamBuilder;

import org.json.JSONObject;

/**
 * A saved search: the account's own carry their criteria and may be edited and deleted; an MLS's
 * have none and are run by their listings.
 */
public class SavedSearch extends MraCartInfo {
    private String name;
    private String description;
    private FilterCriteria criteria;

    public SavedSearch(JSONObject json) {
        // Missing id or name becomes "", a missing description becomes null, and criteria are
        // built only when the "criteria" key exists.
        this(json.optString("id"), json.optString("name"), json.optString("description", null),
                json.has("criteria") ? SearchParamBuilder.criteriaFromJson(json.optJSONObject("criteria")) : null);
    }

    private SavedSearch(String id, String name, String description, FilterCriteria criteria) {
        super(id, name, 0, CartType.SavedSearch);
        this.name = name;
        this.description = description;
        this.criteria = criteria;
    }

    /**
     * Returns this class's own name field, so a setName rename shows here.
     */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public FilterCriteria getCriteria() {
        return criteria;
    }

    public FilterCriteria getFilterCriteria() {
        return criteria;
    }

    public void setCriteria(FilterCriteria criteria) {
        this.criteria = criteria;
    }

    /**
     * A search with no criteria cannot be edited, renamed or deleted.
     */
    public boolean isEditable() {
        return criteria != null;
    }

    public boolean isNameEditable() {
        return isEditable();
    }

    public boolean isDeletable() {
        return isEditable();
    }

    @Override
    public boolean equals(Object o) {
        // Compares ids as strings; String.valueOf turns a null id into "null".
        return o instanceof SavedSearch && String.valueOf(getId()).equals(((SavedSearch) o).getId());
    }

    @Override
    public int hashCode() {
        // Uses the same id string as equals, so equal searches hash alike.
        return String.valueOf(getId()).hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the reads in CREATOR: id, name, description, criteria.
        dest.writeString(getId());
        dest.writeString(name);
        dest.writeString(description);
        dest.writeParcelable(criteria, flags);
    }

    public static final Creator<SavedSearch> CREATOR = new Creator<SavedSearch>() {
        @Override
        public SavedSearch createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads run in the same order as the
            // writes.
            return new SavedSearch(in.readString(), in.readString(), in.readString(), in.readParcelable(FilterCriteria.class.getClassLoader()));
        }

        @Override
        public SavedSearch[] newArray(int size) {
            return new SavedSearch[size];
        }
    };
}
