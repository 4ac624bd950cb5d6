/*
 * Compares ListingSorter's local ordering with the server's for price, square footage and listing
 * date, in both directions. serverSorted sends criteria that hold one sort field through
 * SearchParamBuilder and ServerListings. keys reduces each listing to one long so that orders can
 * be compared by value rather than by whole listings.
 */
package com.aldevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aldevex.FilterCriteria;
import com.aldevex.http.SearchParamBuilder;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.PropertyField;
import com.aldevex.search.ServerListings;
import com.aldevex.search.SortField;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToLongFunction;

@RunWith(RobolectricTestRunner.class)
public class ListingSorterTest {

    /**
     * Keeps list order, one key per listing.
     */
    private static List<Long> keys(List<HomeAnnotation> listings, ToLongFunction<HomeAnnotation> key) {
        List<Long> keys = new ArrayList<>();
        listings.forEach(l -> keys.add(key.applyAsLong(l)));
        return keys;
    }

    /** The server's results for the start's search sorted by that field. */
    private static List<HomeAnnotation> serverSorted(SortField sortField) throws Exception {
        FilterCriteria criteria = new FilterCriteria();
        // The criteria are otherwise default, so the sort field is the only thing that differs
        // between server calls.
        criteria.addSortField(sortField.getFieldName(), sortField.getSortOrder());
        JsonObject json = new JsonObject();
        SearchParamBuilder.buildJsonParams(criteria, json);
        return ServerListings.listings(ServerListings.request("/listings/search", json.toString()));
    }

    @Test
    public void sortsListingsByEachSortFieldEitherWayAsTheServerDoes() throws Exception {
        List<HomeAnnotation> listings = serverSorted(new SortField("none", SortField.SortOrder.ASCENDING));
        // More than ten listings give each sort something to reorder.
        assertTrue(listings.size() > 10);
        ListingSorter sorter = ListingSorter.getInstance();
        // A sort field named "none" leaves the list as given, whichever direction it has.
        assertEquals(listings, sorter.sort(listings, new SortField("none", SortField.SortOrder.DESCENDING)));
        // Each key function sits at the same index as its field in fields below.
        List<ToLongFunction<HomeAnnotation>> keys = List.of(HomeAnnotation::getPrice, HomeAnnotation::getSquareFootage,
                l -> l.getListingDate().getTime());
        PropertyField[] fields = {PropertyField.PRICE, PropertyField.SQR_FOOTAGE, PropertyField.LISTING_DATE};
        for (int i = 0; i < fields.length; i++) {
            for (SortField.SortOrder order : SortField.SortOrder.values()) {
                SortField sortField = new SortField(fields[i].getName(), order);
                List<Long> sorted = keys(sorter.sort(listings, sortField), keys.get(i));
                List<Long> expected = new ArrayList<>(sorted);
                // A null comparator sorts the copy in natural ascending order. The result equals
                // sorted only if the sorter's output was already in the requested order.
                expected.sort(order == SortField.SortOrder.ASCENDING ? null : java.util.Collections.reverseOrder());
                assertEquals(sortField.toString(), expected, sorted);
                // The server's order must match by key too; listings with equal keys may come in
                // any order, since only keys are compared.
                assertEquals(sortField.toString(), keys(serverSorted(sortField), keys.get(i)), sorted);
            }
        }
    }
}
