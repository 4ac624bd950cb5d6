/*
 * Fetches a search region from one URL on a background thread, parsing the response with
 * GeoJsonConverter. It then reports to the listener on the main thread: onError when the parse
 * gave nothing or the request threw, onResult otherwise, and onCancelled after a cancel.
 */
package com.aldevex.branding;

import android.os.AsyncTask;

import com.aldevex.http.BaseHttpService;
import com.aldevex.maps.GeoJsonConverter;
import com.aldevex.search.SearchResult;

import timber.log.Timber;

/** Loads a bounded search's region (its GeoJSON, polygons and query items) from the search item's URL. */
public class SearchTask extends AsyncTask<String, Void, SearchResult> {

    public interface SearchListener {
        void onError(CharSequence errorText);

        void onResult(SearchResult result);

        void onCancelled();
    }

    private final SearchListener listener;
    private String error;

    public SearchTask(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * Passes false, so this only checks the task's state and never cancels it.
     */
    public boolean isRunning() {
        return TaskUtils.isRunning(this, false);
    }

    @Override
    protected SearchResult doInBackground(String... urls) {
        try {
            SearchResult result = BaseHttpService.getInstance().request(urls[0], null, BaseHttpService.HttpMethod.GET,
                    GeoJsonConverter::parseSearchRegion);
            // A null parse result sets an error message, which sends the outcome to onError.
            if (result == null) {
                error = "The area could not be read.";
            }
            return result;
        } catch (Exception e) {
            Timber.e(e, "Bounded search failed");
            error = e.getMessage();
            return null;
        }
    }

    @Override
    protected void onPostExecute(SearchResult result) {
        // The error field is written on the worker thread and read here once the task has
        // finished.
        if (error != null) {
            listener.onError(error);
        } else {
            listener.onResult(result);
        }
    }

    @Override
    protected void onCancelled(SearchResult result) {
        listener.onCancelled();
    }
}
