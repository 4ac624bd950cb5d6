// Stand-in for the app's server: search suggestions and the regions of bounded searches.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/*
 * Endpoints for the search screen (the app config's searchSuggestionsUrl, and the URLs of its
 * bounded-search items):
 *
 * GET /search/suggest?q=<text>[&filter=<status,status>]   suggestions for typed text, as the
 *     app's MraSearchItem fields: [{type, displayString, query, mlsNumber, mlsId, url, latitude,
 *     longitude, isNeighborhood, isSchoolDistrict}], at most 10, none for empty text. Cities,
 *     zips (by their start), neighbourhoods and school districts (by part of their name) are
 *     BOUNDED_SEARCH items whose url is their region; listings by part of the address or the start
 *     of the MLS number are LISTING items (mlsNumber, mlsId, latitude, longitude); filter keeps
 *     listings of those statuses. Last comes a CENTER_AT item for the text itself, with no
 *     coordinates, which the app geocodes.
 * GET /search/area/<id>   a bounded search's region: a GeoJSON Feature (properties.name) with a
 *     Polygon, and "queryItems": [{"key": "area", "value": <id>}]. Ids: city-<name>, zip-<zip> (a
 *     box around their listings), and those of areas.json.
 *
 * ListingsHandler's search keeps a region's listings for the parameter area=<id> or a search_item
 * of type BOUNDED_SEARCH whose url is the region's.
 */
public class SearchHandler {
    private static final int MAX = 10;
    private static final double PAD = 0.01;
    private final Store store;

    public SearchHandler(Store store) {
        this.store = store;
    }

    public void register(HttpServer server) {
        Http.route(server, "/search/suggest", (ex, p) -> Http.json(ex, 200, suggest(p, Http.baseUrl(ex))));
        Http.route(server, "/search/area/", (ex, p) -> {
            String region = region(store, ex.getRequestURI().getPath().substring("/search/area/".length()));
            if (region == null) {
                Http.error(ex, 404, "No such area");
            } else {
                Http.json(ex, 200, com.google.gson.JsonParser.parseString(region));
            }
        });
    }

    JsonArray suggest(Http.Params p, String base) {
        String q = p.has("q") ? p.get("q").trim().toLowerCase(Locale.US) : "";
        JsonArray items = new JsonArray();
        if (q.isEmpty()) {
            return items;
        }
        Set<String> cities = new LinkedHashSet<>();
        Set<String> zips = new LinkedHashSet<>();
        for (JsonObject l : store.listings) {
            cities.add(l.get("c").getAsString());
            zips.add(l.get("z").getAsString() + " " + l.get("c").getAsString());
        }
        for (String city : cities) {
            if (city.toLowerCase(Locale.US).startsWith(q)) {
                items.add(area(base, "city-" + key(city), city + ", CO", false, false));
            }
        }
        for (String zip : zips) {
            String[] z = zip.split(" ", 2);
            if (z[0].startsWith(q)) {
                items.add(area(base, "zip-" + z[0], z[0] + " (" + z[1] + ")", false, false));
            }
        }
        for (JsonObject a : store.areas) {
            if (a.get("name").getAsString().toLowerCase(Locale.US).contains(q)) {
                String kind = a.get("kind").getAsString();
                items.add(area(base, a.get("id").getAsString(), a.get("name").getAsString() + ", " + a.get("city").getAsString(),
                        kind.equals("neighborhood"), kind.equals("school")));
            }
        }
        List<String> statuses = p.has("filter") ? List.of(p.get("filter").toLowerCase(Locale.US).split(",")) : null;
        for (JsonObject l : store.listings) {
            String address = l.get("a").getAsString();
            String mls = l.get("mls").getAsString();
            boolean byAddress = address.toLowerCase(Locale.US).contains(q);
            if ((byAddress || mls.startsWith(q))
                    && (statuses == null || statuses.contains(l.get("st").getAsString().toLowerCase(Locale.US)))) {
                JsonObject item = new JsonObject();
                item.addProperty("type", "LISTING");
                item.addProperty("displayString", byAddress ? address + ", " + l.get("c").getAsString() : "MLS# " + mls + " " + address);
                item.addProperty("mlsNumber", mls);
                item.addProperty("mlsId", l.get("mlsId").getAsInt());
                item.add("latitude", l.get("lt"));
                item.add("longitude", l.get("ln"));
                items.add(item);
            }
        }
        while (items.size() > MAX - 1) {
            items.remove(MAX - 1);
        }
        JsonObject place = new JsonObject();
        place.addProperty("type", "CENTER_AT");
        place.addProperty("displayString", p.get("q").trim());
        items.add(place);
        return items;
    }

    private static JsonObject area(String base, String id, String display, boolean neighborhood, boolean school) {
        JsonObject item = new JsonObject();
        item.addProperty("type", "BOUNDED_SEARCH");
        item.addProperty("displayString", display);
        item.addProperty("query", display);
        item.addProperty("url", base + "/search/area/" + id);
        item.addProperty("isNeighborhood", neighborhood);
        item.addProperty("isSchoolDistrict", school);
        return item;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.US).replace(' ', '-');
    }

    /** The id of a region: the last part of a bounded-search item's URL. */
    static String areaOf(String url) {
        return url == null ? null : url.substring(url.lastIndexOf('/') + 1);
    }

    /** The GeoJSON Feature of a region with its query items, null for an unknown id. */
    static String region(Store store, String id) {
        String name = null;
        JsonArray ring = null;
        for (JsonObject a : store.areas) {
            if (a.get("id").getAsString().equals(id)) {
                name = a.get("name").getAsString();
                ring = a.getAsJsonArray("ring");
            }
        }
        if (ring == null) {
            List<JsonObject> inside = new ArrayList<>();
            for (JsonObject l : store.listings) {
                if (id.equals("city-" + key(l.get("c").getAsString())) || id.equals("zip-" + l.get("z").getAsString())) {
                    inside.add(l);
                    name = id.startsWith("zip-") ? l.get("z").getAsString() : l.get("c").getAsString();
                }
            }
            if (inside.isEmpty()) {
                return null;
            }
            double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
            for (JsonObject l : inside) {
                minLat = Math.min(minLat, l.get("lt").getAsDouble());
                maxLat = Math.max(maxLat, l.get("lt").getAsDouble());
                minLon = Math.min(minLon, l.get("ln").getAsDouble());
                maxLon = Math.max(maxLon, l.get("ln").getAsDouble());
            }
            ring = new JsonArray();
            double[][] corners = {{minLon - PAD, minLat - PAD}, {maxLon + PAD, minLat - PAD}, {maxLon + PAD, maxLat + PAD},
                    {minLon - PAD, maxLat + PAD}, {minLon - PAD, minLat - PAD}};
            for (double[] c : corners) {
                JsonArray point = new JsonArray();
                point.add(c[0]);
                point.add(c[1]);
                ring.add(point);
            }
        }
        JsonObject geometry = new JsonObject();
        geometry.addProperty("type", "Polygon");
        JsonArray rings = new JsonArray();
        rings.add(ring);
        geometry.add("coordinates", rings);
        JsonObject properties = new JsonObject();
        properties.addProperty("name", name);
        JsonObject queryItem = new JsonObject();
        queryItem.addProperty("key", "area");
        queryItem.addProperty("value", id);
        JsonArray queryItems = new JsonArray();
        queryItems.add(queryItem);
        JsonObject feature = new JsonObject();
        feature.addProperty("type", "Feature");
        feature.add("properties", properties);
        feature.add("geometry", geometry);
        feature.add("queryItems", queryItems);
        return feature.toString();
    }
}
