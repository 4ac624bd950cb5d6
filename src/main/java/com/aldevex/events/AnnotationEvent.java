package com.aldevex.events;

import com.aldevex.FilterCriteria;
import com.aldevex.search.HomeAnnotation;

/**
 * A listing to show: opened from a link (DeepLink; null when it could not be loaded) or picked in a
 * list (Selected); or a search to run, such as a cart's listings (Search) or a saved search.
 */
public class AnnotationEvent {

    public enum Type { DeepLink, Selected, Search, SavedSearch, ListingIds }

    private final Type type;
    private final HomeAnnotation annotation;
    private final int position;
    private FilterCriteria criteria;

    public AnnotationEvent(Type type, HomeAnnotation annotation, int position) {
        this.type = type;
        this.annotation = annotation;
        this.position = position;
    }

    public AnnotationEvent(FilterCriteria criteria) {
        this(Type.Search, criteria);
    }

    /** A saved search to run (SavedSearch), or one to run by its saved listings (ListingIds). */
    public AnnotationEvent(Type type, FilterCriteria criteria) {
        this(type, null, -1);
        this.criteria = criteria;
    }

    public FilterCriteria getCriteria() {
        return criteria;
    }

    public Type getType() {
        return type;
    }

    public HomeAnnotation getAnnotation() {
        return annotation;
    }
}
