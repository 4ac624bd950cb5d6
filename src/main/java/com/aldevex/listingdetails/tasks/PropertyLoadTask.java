package com.aldevex.listingdetails.tasks;

import android.os.AsyncTask;

import com.aldevex.search.HomeAnnotation;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Loads a listing's details JSON from its URL and hands it, or the failure, to the callback. */
public class PropertyLoadTask extends AsyncTask<String, Void, Object> {

    public interface Callback {
        void onLoaded(JsonElement json);

        void onError(Exception e);
    }

    private final HomeAnnotation annotation;
    private final Callback callback;

    public PropertyLoadTask(HomeAnnotation annotation, Callback callback) {
        this.annotation = annotation;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("Unable to load the details of " + annotation.getMlsNumber() + ": HTTP " + connection.getResponseCode());
            }
            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                return JsonParser.parseReader(reader);
            }
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof JsonElement) {
            callback.onLoaded((JsonElement) result);
        } else {
            callback.onError((Exception) result);
        }
    }
}
