/*
 * Reads the JSON config from the assets on first use and keeps it in one shared instance, and most
 * getters read from that object, with several method names leading to the same lookup. It also
 * turns JSON arrays and objects into Bundles, OptionLists, ThemeLists and regions, adds the
 * configured headers to requests for the app's own host, and tints dialogs. A missing or malformed
 * file makes getInstance throw.
 */
package com.aldevex.config;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ProgressBar;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.OptionList;
import com.aldevex.search.SearchFieldType;
import com.aldevex.search.ThemeList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The app's settings, read once from the config file shipped in assets (app_config.json).
 */
public class AppConfig {
    /**
     * Created lazily under the class lock. It stays null after a failed read, so the next call
     * tries again.
     */
    private static AppConfig instance;
    private final JSONObject values;

    private AppConfig(JSONObject values) {
        this.values = values;
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            try (InputStream in = BaseApplication.getAppContext().getAssets().open("app_config.json")) {
                instance = new AppConfig(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException | JSONException e) {
                // Unchecked, so callers need no try block, but any config access fails at runtime
                // while the file is broken.
                throw new IllegalStateException("app_config.json can't be read", e);
            }
        }
        return instance;
    }

    public static AppConfig instance() {
        return getInstance();
    }

    public boolean has(String key) {
        return values.has(key);
    }

    public String getString(String key) {
        // Checks has first because optString gives an empty string for a missing key, while null
        // keeps absence apart from an empty value.
        return values.has(key) ? values.optString(key) : null;
    }

    public String getValue(String key) {
        return getString(key);
    }

    public String getStringValue(String key) {
        return getString(key);
    }

    public String getConfigValue(String key) {
        return getString(key);
    }

    public boolean getBoolean(String key) {
        // Gives false for a missing key and also accepts the strings true and false.
        return values.optBoolean(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return values.optBoolean(key, defaultValue);
    }

    public boolean isEnabled(String key) {
        return getBoolean(key);
    }

    public int getInt(String key) {
        // Gives 0 when the key is missing or its value is not a number.
        return values.optInt(key);
    }

    public double getDouble(String key, double defaultValue) {
        return values.optDouble(key, defaultValue);
    }

    public ArrayList<Bundle> getBundleList(String key) {
        JSONArray array = values.optJSONArray(key);
        // Null for a missing key or a value that is not an array, and an empty list for an empty
        // array.
        return array == null ? null : toBundleList(array);
    }

    public OptionList getOptionList(String key) {
        JSONArray array = values.optJSONArray(key);
        return array == null ? null : new OptionList(array);
    }

    public ThemeList getThemeList(String key) {
        JSONObject themes = values.optJSONObject(key);
        return themes == null ? null : new ThemeList(themes);
    }

    /** A region given as {"minLat", "minLon", "maxLat", "maxLon"}. */
    public CoordinateRegion getRegion(String key) {
        JSONObject r = values.optJSONObject(key);
        // A missing corner field becomes NaN, which is what optDouble gives for an absent key.
        return r == null ? null : new CoordinateRegionMinMax(r.optDouble("minLat"), r.optDouble("minLon"),
                r.optDouble("maxLat"), r.optDouble("maxLon"));
    }

    /** The entry of "mraSearchFieldList" for the field, or null. */
    public Bundle getFieldParams(String fieldName) {
        // The whole array is converted again on each call. Matching ignores case, so Price finds
        // price, and the first match wins.
        ArrayList<Bundle> fields = getBundleList("mraSearchFieldList");
        if (fields != null && fieldName != null) {
            for (Bundle field : fields) {
                if (fieldName.equalsIgnoreCase(field.getString("fieldName"))) {
                    return field;
                }
            }
        }
        return null;
    }

    public Bundle getFieldBundle(String fieldName) {
        return getFieldParams(fieldName);
    }

    public Bundle getSearchFieldBundle(String fieldName) {
        return getFieldParams(fieldName);
    }

    public SearchFieldType getFieldType(String fieldName) {
        Bundle field = getFieldParams(fieldName);
        // Null when the field has no entry; otherwise the type string is passed to fromString.
        return field == null ? null : SearchFieldType.fromString(field.getString("fieldType"));
    }

    public SearchFieldType getSearchFieldType(String fieldName) {
        return getFieldType(fieldName);
    }

    public boolean isHideSupported() {
        // A missing key reads as false, so the feature stays off unless it is configured.
        return getBoolean("mraEnableHiddenListings");
    }

    public boolean isHiddenHomesEnabled() {
        return isHideSupported();
    }

    public boolean isLocalFilteringEnabled() {
        return getBoolean("mraEnableLocalFiltering");
    }

    public String getAppName() {
        return BaseApplication.getAppResources().getString(R.string.app_name);
    }

    public String getAgencyName() {
        return getString("AgencyName");
    }

    public String getBasePackage() {
        return BaseApplication.getAppContext().getPackageName();
    }

    public String getAppPackage() {
        return getBasePackage();
    }

    /** The config's request headers for URLs on the app's own server host; none for other hosts. */
    public Map<String, String> getRequestHeaders(String url) {
        Map<String, String> headers = new HashMap<>();
        JSONObject configured = values.optJSONObject("mraRequestHeaders");
        try {
            // The host comparison ignores case. A URL on any other host, or a config without the
            // headers object, gets an empty map.
            if (configured != null && BaseApplication.getHostDomain().equalsIgnoreCase(new URL(url).getHost())) {
                for (Iterator<String> keys = configured.keys(); keys.hasNext(); ) {
                    String name = keys.next();
                    // optString turns non-string values into their text.
                    headers.put(name, configured.optString(name));
                }
            }
        } catch (IOException ignored) {
            // not a URL: no headers
        }
        return headers;
    }

    public void addRequestHeaders(HttpURLConnection connection) {
        // Request properties only take effect before the connection connects, so this must be
        // called before that.
        for (Map.Entry<String, String> header : getRequestHeaders(connection.getURL().toString()).entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
    }

    /** Colours the buttons of a shown alert dialog. */
    public void tintDialog(Resources resources, Dialog dialog, int color) {
        // Only an AlertDialog has getButton, so other dialogs are left as they are.
        if (dialog instanceof AlertDialog) {
            for (int which : new int[] {Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE, Dialog.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                // A button the dialog does not have comes back as null and is skipped.
                if (button != null) {
                    button.setTextColor(color);
                }
            }
        }
    }

    public void tintProgressDialog(Resources resources, ProgressDialog dialog, int color) {
        // If there is no progress view, the dialog is left unchanged.
        ProgressBar bar = dialog.findViewById(android.R.id.progress);
        if (bar != null) {
            bar.setIndeterminateTintList(ColorStateList.valueOf(color));
        }
    }

    /** A config date given as a day offset from now (e.g. "-7"), or null. */
    public static Date parseDate(String value) {
        try {
            // 86400000 ms is one day, so -7 gives now minus 604800000 ms. A null value or one that
            // is not a number makes trim or parseLong throw, and null is returned.
            return new Date(System.currentTimeMillis() + Long.parseLong(value.trim()) * 86400000L);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static ArrayList<Bundle> toBundleList(JSONArray array) {
        ArrayList<Bundle> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // Items that are not objects are skipped, so the list can be shorter than the array.
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(toBundle(item));
            }
        }
        return list;
    }

    /** Nested objects become Bundles, lists of objects Bundle lists, other lists String lists, "optionList" an OptionList. */
    private static Bundle toBundle(JSONObject object) {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.opt(key);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                // Checked before the item types, so this key becomes an OptionList whatever its
                // items are.
                if ("optionList".equals(key)) {
                    bundle.putParcelable(key, new OptionList(array));
                } else if (array.length() > 0 && array.opt(0) instanceof JSONObject) {
                    bundle.putParcelableArrayList(key, toBundleList(array));
                } else {
                    ArrayList<String> strings = new ArrayList<>(array.length());
                    for (int i = 0; i < array.length(); i++) {
                        // Each item is stored as its text.
                        strings.add(array.optString(i));
                    }
                    bundle.putStringArrayList(key, strings);
                }
            } else if (value instanceof JSONObject) {
                bundle.putBundle(key, toBundle((JSONObject) value));
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                // Integer is checked before Long and Long before Number, so whole numbers keep an
                // int or long type and all other numbers become doubles.
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value != JSONObject.NULL) {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }
}
