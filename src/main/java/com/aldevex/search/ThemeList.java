package com.aldevex.search;

import android.text.TextUtils;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** The configured map themes by name ("New", "Open House", a status, "Default", ...). */
public class ThemeList {
    private final Map<String, ThemeItem> themes = new LinkedHashMap<>();

    public ThemeList(JSONObject json) {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            themes.put(key, new ThemeItem(json.optJSONObject(key)));
        }
    }

    public Map<String, ThemeItem> getThemes() {
        return themes;
    }

    /** The theme's label; a theme without one gives its name when alwaysGetDefault is set. */
    public String getLabel(String key, boolean alwaysGetDefault) {
        ThemeItem item = themes.get(key);
        if (item == null) {
            return null;
        }
        return !TextUtils.isEmpty(item.getLabel()) ? item.getLabel() : alwaysGetDefault ? key : null;
    }

    /** The theme's colour of that type, 0 when the theme is not configured. */
    public int getColor(String key, ThemeItem.ColorType type) {
        ThemeItem item = themes.get(key);
        return item == null ? 0 : item.getColor(type);
    }
}
