package com.aldevex.events;

import com.aldevex.FilterCriteria;
import com.aldevex.search.HomeAnnotation;

/** A listing to show: opened from a link (DeepLink; null when it could not be loaded) or picked in a list (Selected). */
public class AnnotationEvent {

    public enum Type { DeepLink, Selected }

    private final Type type;
    private final HomeAnnotation annotation;
    private final int position;
    private FilterCriteria criteria;

    /** Listings to show on the map: those the criteria find. */
    public AnnotationEvent(FilterCriteria criteria) {
        this(null, null, -1);
        this.criteria = criteria;
    }

    public AnnotationEvent(Type type, HomeAnnotation annotation, int position) {
        this.type = type;
        this.annotation = annotation;
        this.position = position;
    }

    public Type getType() {
        return type;
    }

    public HomeAnnotation getAnnotation() {
        return annotation;
    }

    public FilterCriteria getFilterCriteria() {
        return criteria;
    }
}
