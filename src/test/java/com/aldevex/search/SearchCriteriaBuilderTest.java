/*
 * Checks the preset FilterCriteria that SearchCriteriaBuilder produces: a named category, saved
 * and hidden listings, a cart of chosen listing uids, and the reset for a new search. The cart
 * test sends its criteria through SearchParamBuilder and ServerListings to the server. That covers
 * the round trip from criteria to JSON parameters to the listings that come back.
 */
package com.aldevex.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aldevex.FilterCriteria;
import com.aldevex.http.SearchParamBuilder;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchCriteriaBuilderTest {

    @Test
    public void presetSearchesFollowTheConfiguredCategories() {
        FilterCriteria openHouses = SearchCriteriaBuilder.loadSearchCategory("open houses");
        assertTrue(openHouses.isOpenHousesOnly());
        assertEquals(new SortField("Price", SortField.SortOrder.ASCENDING), openHouses.getSortField(0));
        assertEquals(HomeOptions.SearchType.GPS, openHouses.getLocationSearchType());
        assertTrue(openHouses.isMapSearchMode());
        // An unknown category name gives null rather than some default criteria.
        assertNull(SearchCriteriaBuilder.loadSearchCategory("No such category"));

        FilterCriteria saved = SearchCriteriaBuilder.createSavedListingsCriteria();
        assertTrue(saved.isFavoritesOnly());
        assertEquals("Saved Homes", saved.getSearchTitle());
        assertEquals(200, saved.getSearchResultsSize());
        assertTrue(saved.getHideButtonBar());
        assertEquals(new SortField("Price", SortField.SortOrder.DESCENDING), saved.getSortField(0));
        assertTrue(SearchCriteriaBuilder.createHiddenListingsCriteria().isHiddenListingsOnly());
    }

    @Test
    public void aCartSearchFindsItsListingsAndANewSearchStartsAfresh() throws Exception {
        List<String> uids = new ArrayList<>(List.of("4820137", "4821233", "4822055"));
        FilterCriteria cart = SearchCriteriaBuilder.createCartCriteria("Saturday tour", uids);
        // The results size follows the uid count, so three uids give a size of 3.
        assertEquals(3, cart.getSearchResultsSize());
        assertEquals(HomeOptions.SearchType.REGION_LIST, cart.getLocationSearchType());
        // A cart search is a region-list search and is not shown on the map, unlike the GPS map
        // search of the open-houses category.
        assertFalse(cart.isMapSearchMode());
        // any status and type: the pending condo and the rental come too
        JsonObject json = new JsonObject();
        // buildJsonParams fills the passed JsonObject in place, and its string form becomes the
        // POST body.
        SearchParamBuilder.buildJsonParams(cart, json);
        List<HomeAnnotation> found = ServerListings.listings(ServerListings.request("/listings/search", json.toString()));
        List<String> foundUids = new ArrayList<>();
        for (HomeAnnotation listing : found) {
            foundUids.add(listing.getPropertyUid());
        }
        // Equal sizes plus containsAll of three distinct uids mean each uid came back exactly
        // once; the order is not checked.
        assertEquals(uids.size(), foundUids.size());
        assertTrue(foundUids.containsAll(uids));

        FilterCriteria fresh = SearchCriteriaBuilder.copyForNewSearch(cart);
        assertEquals("New Search", fresh.getSearchTitle());
        assertTrue(fresh.getPropertyUids().isEmpty());
        assertEquals(HomeOptions.SearchType.GPS, fresh.getLocationSearchType());
        assertTrue(fresh.isMapSearchMode());
        // copyForNewSearch leaves the source cart's uids untouched, so emptying the copy's list
        // does not reach the cart.
        assertEquals(uids, cart.getPropertyUids());
    }
}
