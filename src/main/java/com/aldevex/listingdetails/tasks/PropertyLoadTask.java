/*
 * Downloads and parses the details JSON from the first URL passed to execute. It returns the
 * parsed element or the caught exception, and onPostExecute routes that to onLoaded or onError on
 * the main thread.
 */
package com.aldevex.listingdetails.tasks;

import android.os.AsyncTask;

import com.aldevex.http.BaseHttpService;
import com.aldevex.search.HomeAnnotation;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/** Loads a listing's details JSON from its URL and hands it, or the failure, to the callback. */
public class PropertyLoadTask extends AsyncTask<String, Void, Object> {

    public interface Callback {
        void onLoaded(JsonElement json);

        void onError(Exception e);
    }

    private final Callback callback;

    public PropertyLoadTask(HomeAnnotation annotation, Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            // Only urls[0] is read, so execute needs at least one URL.
            return BaseHttpService.getInstance().request(urls[0], null, BaseHttpService.HttpMethod.GET, JsonParser::parseString);
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Anything here that is not a JsonElement is the exception from doInBackground.
        if (result instanceof JsonElement) {
            callback.onLoaded((JsonElement) result);
        } else {
            callback.onError((Exception) result);
        }
    }
}
