package com.aldevex.search;

import com.aldevex.FilterCriteria;

import java.util.List;

/** Hears a listing search run: started, results to process, completed, failed, cancelled, capped. */
public interface SearchListener {

    default void onSearchStarted(FilterCriteria criteria) {
    }

    /** Called off the main thread before completion; returns the results to keep. */
    List<HomeAnnotation> onProcessResults(FilterCriteria criteria, List<HomeAnnotation> results, int total);

    void onSearchCompleted(FilterCriteria criteria, List<HomeAnnotation> results, int total);

    void onSearchFailed(FilterCriteria criteria, Exception error);

    default void onSearchCancelled(FilterCriteria criteria) {
    }

    /** More listings matched than a search may return. */
    default void onLimitReached(FilterCriteria criteria) {
    }
}
