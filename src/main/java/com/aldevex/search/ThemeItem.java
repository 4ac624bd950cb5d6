/*
 * Holds one theme read from a JSON object; the colour parsed from its "background" string is what
 * getColor returns for BACKGROUND, the only ColorType.
 */
package com.aldevex.search;

import android.graphics.Color;

import org.json.JSONObject;

/** One map theme: its pin id, its label and its colours. */
public class ThemeItem {
    public enum ColorType { BACKGROUND }

    private final int id;
    private final String label;
    private final int background;

    ThemeItem(JSONObject json) {
        id = json.optInt("id");
        label = json.optString("label");
        // Without a "background" key the colour is 0, the same value ThemeList gives for a theme
        // that is not configured.
        background = json.has("background") ? Color.parseColor(json.optString("background")) : 0;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getColor(ColorType type) {
        return background;
    }
}
