/*
 * Fetches a listing's amenities JSON off the main thread and groups its places by category.
 * doInBackground returns either the filled SparseArray or the caught exception as a plain Object.
 * onPostExecute tells the two apart with instanceof and calls the matching listener method on the
 * main thread.
 */
package com.aldevex.listingdetails.tasks;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.aldevex.http.BaseHttpService;
import com.aldevex.listingdetails.models.AmenityData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * Loads the amenities around a listing from its amenities URL, keyed by category (0 coffee, 1 food,
 * 2 fun, 3 schools, 4 shopping), and hands them, or the failure, to the listener.
 */
public class AmenitiesLoader extends AsyncTask<Void, Void, Object> {
    /**
     * The array index is the category code stored in each AmenityData and used as the SparseArray
     * key.
     */
    static final String[] CATEGORIES = {"coffee", "food", "fun", "schools", "shopping"};

    public interface AmenitiesListener {
        void onAmenitiesLoaded(SparseArray<ArrayList<AmenityData>> result);

        void onAmenitiesLoadFailed(Exception e);
    }

    private final String url;
    private final AmenitiesListener listener;

    public AmenitiesLoader(String url, AmenitiesListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Void... params) {
        try {
            JsonObject json = BaseHttpService.getInstance().request(url, null, BaseHttpService.HttpMethod.GET,
                    body -> JsonParser.parseString(body).getAsJsonObject());
            SparseArray<ArrayList<AmenityData>> result = new SparseArray<>();
            // Every category gets an entry, left empty when the JSON lacks its key, so a result
            // always holds keys 0 to 4.
            for (int type = 0; type < CATEGORIES.length; type++) {
                ArrayList<AmenityData> list = new ArrayList<>();
                if (json.has(CATEGORIES[type])) {
                    for (JsonElement e : json.getAsJsonArray(CATEGORIES[type])) {
                        JsonObject a = e.getAsJsonObject();
                        // Each place needs latitude, longitude and name. If one is missing the
                        // read throws, and the whole load ends in onAmenitiesLoadFailed through
                        // the catch.
                        list.add(new AmenityData(type, a.get("latitude").getAsDouble(), a.get("longitude").getAsDouble(), a.get("name").getAsString()));
                    }
                }
                result.put(type, list);
            }
            return result;
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
            listener.onAmenitiesLoadFailed((Exception) result);
        } else {
            listener.onAmenitiesLoaded((SparseArray<ArrayList<AmenityData>>) result);
        }
    }
}
