/*
 * Turns a listing's details JSON into a ListingDetails. Each header string falls back on its own
 * to the listing's value. Each tab's widgets are built through ListingDetailsWidget.create, but
 * only for names that match a WidgetType, ignoring case.
 */
package com.aldevex.listingdetails;

import com.aldevex.listingdetails.models.ListingDetails;
import com.aldevex.listingdetails.models.ListingDetailsTab;
import com.aldevex.listingdetails.widgets.ListingDetailsWidget;
import com.aldevex.search.HomeAnnotation;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a listing's details JSON: {"header": {title, subtitle, price, status}, "tabs": [{"title",
 * "widgets": [{"type", ...}]}]}. The listing fills in a header the JSON leaves out; widgets of an
 * unknown type are skipped.
 */
public class ListingDetailsParser {

    public static ListingDetails parse(JsonElement json, HomeAnnotation annotation) {
        JsonObject root = json.getAsJsonObject();
        // A missing header becomes an empty object, so every header field takes the listing's
        // value.
        JsonObject h = root.has("header") ? root.getAsJsonObject("header") : new JsonObject();
        ListingDetails.Header header = new ListingDetails.Header(string(h, "title", annotation.getAddress()),
                string(h, "subtitle", annotation.getCity()), string(h, "price", annotation.getPriceText()),
                string(h, "status", annotation.getPropertyStatus()));

        List<ListingDetailsTab> tabs = new ArrayList<>();
        // The tabs array, and each tab's widgets array, are expected to be present; tabs and
        // widgets keep their JSON order.
        for (JsonElement t : root.getAsJsonArray("tabs")) {
            JsonObject tab = t.getAsJsonObject();
            List<ListingDetailsWidget> widgets = new ArrayList<>();
            for (JsonElement w : tab.getAsJsonArray("widgets")) {
                // A widget with no type gets an empty name, which matches no WidgetType, so it is
                // dropped like any unknown type.
                WidgetType type = type(string(w.getAsJsonObject(), "type", ""));
                if (type != null) {
                    widgets.add(ListingDetailsWidget.create(type, w.getAsJsonObject()));
                }
            }
            tabs.add(new ListingDetailsTab(string(tab, "title", ""), widgets));
        }
        return new ListingDetails(header, tabs);
    }

    /**
     * Scans the enum names ignoring case, so "openhouse" and "OPENHOUSE" both give OpenHouse;
     * returns null when none match.
     */
    private static WidgetType type(String name) {
        for (WidgetType type : WidgetType.values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    /**
     * An absent key or a JSON null gives the fallback; any other value is read with getAsString,
     * so the number 350000 becomes "350000".
     */
    private static String string(JsonObject o, String key, String fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }
}
