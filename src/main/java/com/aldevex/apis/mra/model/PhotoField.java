package com.aldevex.apis.mra.model;

import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A photo's title or description field: its label, length, whether it is required, and suggested values. */
public class PhotoField {
    private final JSONObject json;

    public PhotoField(JSONObject json) {
        this.json = json;
    }

    public String getLabel() {
        return json.optString("label");
    }

    public int getMaxLength() {
        return json.optInt("maxLength", 100);
    }

    /** 0 plain text, 1 a choice from the options only, 2 free text with the options suggested. */
    public int getInputMode() {
        return json.optInt("inputMode");
    }

    public boolean isRequired() {
        return json.optBoolean("required");
    }

    /** Pairs of (value, label) as [value, label] arrays. */
    public List<Pair<String, String>> getOptions() {
        List<Pair<String, String>> options = new ArrayList<>();
        JSONArray items = json.optJSONArray("options");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONArray item = items.optJSONArray(i);
            options.add(new Pair<>(item.optString(0), item.optString(1)));
        }
        return options;
    }
}
