/*
 * Converts lists of CoordinateRegionPolygon to GeoJSON text and parses GeoJSON back into them.
 * Writing goes from toGeoJson through the polygon and ring helpers down to single coordinates, and
 * builds one Feature with a Polygon or MultiPolygon geometry. Reading goes from parseSearchRegion
 * or parsePolygons through parseFeaturePolygons, parseGeometryPolygons, parsePolygon and
 * parseRing. An optional "geojson" wrapper is unwrapped first by getGeometryRoot. All methods are
 * static and keep no state, and the public parsers print failures and return null instead of
 * throwing.
 */
package com.aldevex.maps;

import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.RegionQueryItem;
import com.aldevex.search.SearchResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for marshalling coordinates into GeoJSON format and parsing GeoJSON into coordinate lists
 */
public class GeoJsonConverter {
    /**
     * GeoJSON positions are longitude first, so latitude 37.8 and longitude -122.4 are written as
     * [-122.4, 37.8].
     */
    private static JSONArray coordinateToJson(final Coordinate coordinate) throws JSONException {
        JSONArray json = new JSONArray();
        json.put(coordinate.getLongitude());
        json.put(coordinate.getLatitude());
        return json;
    }

    /**
     * Returns null for a null or empty ring. Otherwise it writes every coordinate and then repeats
     * the first one so the ring is closed: points A, B, C become [A, B, C, A].
     */
    private static JSONArray ringToJson(final List<Coordinate> coordinates) throws JSONException {
        JSONArray json = null;
        if (coordinates != null && !coordinates.isEmpty()) {
            json = new JSONArray();
            for (Coordinate coordinate : coordinates) {
                json.put(coordinateToJson(coordinate));
            }
            json.put(coordinateToJson(coordinates.get(0)));
        }
        return json;
    }

    /**
     * Returns null when the list is null or empty, when no coordinates come out, or on a
     * JSONException. A single polygon is written as a Polygon and two or more as a MultiPolygon.
     * The empty "properties" object is added only once the coordinates are known to be non-empty.
     */
    public static String toGeoJson(final List<CoordinateRegionPolygon> polygons) {
        String geoJsonString = null;
        if (polygons != null && !polygons.isEmpty()) {
            try {
                JSONObject json = new JSONObject();
                json.put("type", "Feature");
                JSONObject geometry = new JSONObject();
                json.put("geometry", geometry);
                JSONArray coordinates = null;
                if (polygons.size() > 1) {
                    geometry.put("type", "MultiPolygon");
                    coordinates = multiPolygonToJson(polygons);
                } else {
                    geometry.put("type", "Polygon");
                    coordinates = polygonToJson(polygons.get(0));
                }
                // A single polygon with no outer ring gives null here. A MultiPolygon whose
                // polygons were all skipped gives an empty array. Either way no string is
                // produced.
                if (coordinates != null && coordinates.length() > 0) {
                    geometry.put("coordinates", coordinates);
                    JSONObject properties = new JSONObject();
                    json.put("properties", properties);
                    geoJsonString = json.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return geoJsonString;
    }

    /**
     * Polygons with a null or empty outer ring are left out, so the result can be shorter than the
     * input list.
     */
    private static JSONArray multiPolygonToJson(List<CoordinateRegionPolygon> polygons) throws JSONException {
        JSONArray polygonsResult = new JSONArray();
        for (CoordinateRegionPolygon polygon : polygons) {
            JSONArray polygonResult = polygonToJson(polygon);
            if (polygonResult != null) {
                polygonsResult.put(polygonResult);
            }
        }
        return polygonsResult;
    }

    /**
     * Writes the outer ring first and then each inner ring in list order. It returns null when the
     * outer ring is null or empty, and then the inner rings are ignored as well.
     */
    private static JSONArray polygonToJson(final CoordinateRegionPolygon polygon) throws JSONException {
        JSONArray json = null;
        List<Coordinate> outerRing = polygon.getOuterRing();
        if (outerRing != null && !outerRing.isEmpty()) {
            json = new JSONArray();
            json.put(ringToJson(outerRing));
            if (polygon.hasInnerRings()) {
                List<List<Coordinate>> innerRings = polygon.getInnerRings();
                for (List<Coordinate> innerRing : innerRings) {
                    json.put(ringToJson(innerRing));
                }
            }
        }
        return json;
    }

    /**
     * Returns the value under "geojson" when that key is present, else the argument itself.
     * org.json's optJSONObject gives null when that key holds something other than an object.
     */
    public static JSONObject getGeometryRoot(JSONObject geoJson) {
        // the geometry may be wrapped in a "geojson" property
        JSONObject geometryRoot = geoJson;
        if (geoJson.has("geojson")) {
            geometryRoot = geoJson.optJSONObject("geojson");
        }
        return geometryRoot;
    }

    /**
     * Polygons are read under the geometry root, but query items are read from the top-level
     * object, so "queryItems" must sit beside a "geojson" wrapper, not inside it. The helper
     * parsers swallow their own errors and can pass null lists to SearchResult. Only malformed
     * text or a null geometry root lands in this catch and gives a null result.
     */
    public static SearchResult parseSearchRegion(String geoJsonString) {
        SearchResult result = null;
        try {
            JSONObject geoJson = new JSONObject(geoJsonString);
            List<CoordinateRegionPolygon> regionPolygons = parseFeaturePolygons(geoJson);
            List<RegionQueryItem> queryItems = parseQueryItems(geoJson);
            result = new SearchResult(getGeometryRoot(geoJson).toString(), queryItems, regionPolygons);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static List<CoordinateRegionPolygon> parsePolygons(String geoJsonString) {
        List<CoordinateRegionPolygon> polygons = null;
        try {
            JSONObject geoJson = new JSONObject(geoJsonString);
            polygons = parseFeaturePolygons(geoJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return polygons;
    }

    /**
     * Any exception, including one from a null geometry root, is caught and turns into a null
     * result.
     */
    public static List<CoordinateRegionPolygon> parseFeaturePolygons(JSONObject geoJson) {
        List<CoordinateRegionPolygon> polygons = null;
        try {
            JSONObject geoRoot = getGeometryRoot(geoJson);
            JSONObject geometry = geoRoot.optJSONObject("geometry");
            if (geometry != null) {
                polygons = parseGeometryPolygons(geometry);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return polygons;
    }

    /**
     * MultiPolygon gives one polygon per element, in document order, and Polygon gives a
     * one-element list. Any other type returns null. An element that is not an array makes
     * getJSONArray throw to the caller.
     */
    public static List<CoordinateRegionPolygon> parseGeometryPolygons(JSONObject geometry) throws JSONException {
        List<CoordinateRegionPolygon> polygons = new ArrayList<CoordinateRegionPolygon>();
        JSONArray coordinates = geometry.optJSONArray("coordinates");
        String type = geometry.optString("type");
        if ("MultiPolygon".equals(type)) {
            for (int i = 0; i < coordinates.length(); i++) {
                polygons.add(parsePolygon(coordinates.getJSONArray(i)));
            }
        } else if ("Polygon".equals(type)) {
            polygons.add(parsePolygon(coordinates));
        } else {
            // we expect polygon or multipolygon only
            polygons = null;
        }
        return polygons;
    }

    /**
     * An empty coordinates array gives a polygon whose outer ring was never set.
     */
    private static CoordinateRegionPolygon parsePolygon(JSONArray coordinates) throws JSONException {
        CoordinateRegionPolygon polygon = new CoordinateRegionPolygon();
        for (int i = 0; i < coordinates.length(); i++) {
            JSONArray ringCoordinates = coordinates.getJSONArray(i);
            List<Coordinate> ring = parseRing(ringCoordinates);
            // ring[0] is the outer ring, and ring[>0] are the inner rings
            if (i > 0) {
                polygon.addInnerRing(ring);
            } else {
                polygon.setOuterRing(ring);
            }
        }
        return polygon;
    }

    /**
     * Missing or non-numeric entries become 0 through optDouble, so [-122.4] gives latitude 0 and
     * longitude -122.4. The closing position that ends a GeoJSON ring is kept as an ordinary
     * point.
     */
    private static List<Coordinate> parseRing(JSONArray coordinates) throws JSONException {
        List<Coordinate> ring = new ArrayList<Coordinate>();
        for (int j = 0; j < coordinates.length(); j++) {
            JSONArray coordinatePair = coordinates.getJSONArray(j);
            ring.add(new Coordinate(coordinatePair.optDouble(1, 0), // lat first
                    coordinatePair.optDouble(0, 0))); // long second
        }
        return ring;
    }

    /**
     * Returns an empty list when "queryItems" is absent, and null on any failure, so one bad item
     * throws away the items already parsed.
     */
    public static List<RegionQueryItem> parseQueryItems(JSONObject geoJson) {
        List<RegionQueryItem> queryItems = null;
        try {
            queryItems = new ArrayList<RegionQueryItem>();
            if (geoJson.has("queryItems")) {
                JSONArray queryItemArray = geoJson.getJSONArray("queryItems");
                for (int i = 0; i < queryItemArray.length(); i++) {
                    JSONObject queryItemObj = queryItemArray.getJSONObject(i);
                    queryItems.add(RegionQueryItem.fromJson(queryItemObj));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            queryItems = null;
        }
        return queryItems;
    }
}
