/*
 * Runs a listing search as an Android background task, with the listener's callbacks spread over
 * both threads. The criteria, total and any error are fields written on the work thread and read
 * in the main-thread callbacks.
 */
package com.aldevex.http;

import android.os.AsyncTask;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SearchListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A listing search on the server (GET /listings/search with the criteria's parameters): the
 * listings come back with the number of all matches; the listener processes them off the main
 * thread, then hears of completion there.
 */
public class PropertySearchWebService extends AsyncTask<FilterCriteria, Void, List<HomeAnnotation>> {
    private SearchListener listener;
    private FilterCriteria criteria;
    private Exception error;
    private int total;

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * A missing "listings" array throws, which doInBackground turns into a failure; each item is
     * built with a null second argument.
     */
    static List<HomeAnnotation> parseListings(JSONObject answer) throws Exception {
        JSONArray items = answer.getJSONArray("listings");
        List<HomeAnnotation> listings = new ArrayList<>(items.length());
        for (int i = 0; i < items.length(); i++) {
            listings.add(new HomeAnnotation(items.getJSONObject(i), null));
        }
        return listings;
    }

    @Override
    protected List<HomeAnnotation> doInBackground(FilterCriteria... params) {
        criteria = params[0];
        // Publishing an empty progress makes onProgressUpdate call onSearchStarted on the main
        // thread; criteria is set first so it sees the right value.
        publishProgress();
        try {
            StringBuilder query = new StringBuilder();
            SearchParamBuilder.buildUrlParams(criteria, query);
            // The query is already in the URL, so no parameters are passed, and the mapper hands
            // the body back unchanged.
            String response = BaseHttpService.getInstance().<String>request(
                    BaseApplication.getBaseUrl() + "/listings/search?" + query, null, BaseHttpService.HttpMethod.GET, body -> body);
            JSONObject answer = new JSONObject(response);
            // optInt gives 0 when the answer has no total.
            total = answer.optInt("total");
            List<HomeAnnotation> results = parseListings(answer);
            // The listener may replace the parsed list on this thread; after a cancel it is
            // skipped and the raw list returned.
            return listener != null && !isCancelled() ? listener.onProcessResults(criteria, results, total) : results;
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        if (listener != null) {
            listener.onSearchStarted(criteria);
        }
    }

    @Override
    protected void onPostExecute(List<HomeAnnotation> results) {
        if (listener == null) {
            return;
        }
        // On failure results is null, so the error decides the branch.
        if (error != null) {
            listener.onSearchFailed(criteria, error);
        } else {
            listener.onSearchCompleted(criteria, results, total);
        }
    }

    @Override
    protected void onCancelled(List<HomeAnnotation> results) {
        if (listener != null) {
            listener.onSearchCancelled(criteria);
        }
    }
}
