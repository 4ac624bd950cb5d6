/*
 * Reads the account's saved searches from a JSON body, keeping the server's order.
 */
package com.aldevex.mappers;

import com.aldevex.models.SavedSearch;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The account's saved searches from the server's list ({"searches": [...]}). */
public class SavedSearchMapper implements Mapper<List<SavedSearch>> {
    @Override
    public List<SavedSearch> map(String response) throws Exception {
        // getJSONArray throws when "searches" is missing or is not an array, so a malformed body
        // fails the whole map.
        JSONArray items = new JSONObject(response).getJSONArray("searches");
        // Presized to the array length, since exactly one search is added per element.
        List<SavedSearch> searches = new ArrayList<>(items.length());
        for (int i = 0; i < items.length(); i++) {
            searches.add(new SavedSearch(items.getJSONObject(i)));
        }
        return searches;
    }
}
