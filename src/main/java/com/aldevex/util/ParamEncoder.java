package com.aldevex.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** A search item's metadata in a request parameter: a JSON object of strings. */
public class ParamEncoder {

    public static String encode(Map<String, String> metadata) {
        return new JSONObject(metadata).toString();
    }

    /** The metadata of an encoded parameter; empty if it can't be read. */
    public static Map<String, String> decode(String encoded) {
        Map<String, String> metadata = new HashMap<>();
        try {
            JSONObject json = new JSONObject(encoded);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                metadata.put(key, json.getString(key));
            }
        } catch (JSONException ignored) {
            // not an encoded object: no metadata
        }
        return metadata;
    }
}
