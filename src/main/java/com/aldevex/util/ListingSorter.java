/*
 * Returns the listings reordered by the sort field's property and leaves the caller's list
 * untouched; the one shared instance holds no state.
 */
package com.aldevex.util;

import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.PropertyField;
import com.aldevex.search.SortField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Sorts listings by price, size or listing date, either way; other fields keep the given order. */
public class ListingSorter {
    private static final ListingSorter instance = new ListingSorter();

    public static ListingSorter getInstance() {
        return instance;
    }

    /** A sorted copy of the listings (equal ones keep their order). */
    public List<HomeAnnotation> sort(List<HomeAnnotation> listings, SortField sortField) {
        // The list is copied first so the input is never reordered, and unsupported fields can
        // return the copy as is.
        List<HomeAnnotation> sorted = new ArrayList<>(listings);
        Comparator<HomeAnnotation> order;
        switch (PropertyField.fromString(sortField.getFieldName())) {
            case PRICE:
                order = Comparator.comparingInt(HomeAnnotation::getPrice);
                break;
            case SQR_FOOTAGE:
                order = Comparator.comparingInt(HomeAnnotation::getSquareFootage);
                break;
            case LISTING_DATE:
                // A missing listing date counts as the earliest possible, so it sorts first when
                // ascending and last when descending.
                order = Comparator.comparingLong(a -> a.getListingDate() == null ? Long.MIN_VALUE : a.getListingDate().getTime());
                break;
            default:
                return sorted;
        }
        // Collections.sort is stable and reversing only flips the comparison, so ties keep their
        // input order in both directions.
        Collections.sort(sorted, sortField.getSortOrder() == SortField.SortOrder.DESCENDING ? order.reversed() : order);
        return sorted;
    }
}
