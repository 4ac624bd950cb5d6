/*
 * Checks that SearchParamBuilder turns a FilterCriteria into query-string and JSON request
 * parameters, and that the JSON form reads back into equal criteria through criteriaFromJson. It
 * also checks that the stub server filters listings by those same parameters. Each test builds
 * criteria from option items looked up by field name, encodes them, and asserts on the encoded
 * keys. It then sends the encoding through ServerListings and checks the returned listings against
 * the filters and the sort order. The first test also reads the server's listing store directly to
 * count the expected matches by hand.
 */
package com.aldevex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aldevex.FilterCriteria;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.maps.GeoJsonConverter;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.RangeValue;
import com.aldevex.search.ServerListings;
import com.aldevex.search.SortField;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SearchParamBuilderTest {

    /**
     * Builds a RangeValue whose ends are looked up as option items in the named field's option
     * list; a null bound leaves that end open, so range("Bedrooms", "3", null) means three or more
     * bedrooms with no maximum.
     */
    private static RangeValue range(String field, String min, String max) {
        OptionList options = HomeOptions.getOptionList(field);
        return new RangeValue(min == null ? null : options.findItem(min), max == null ? null : options.findItem(max));
    }

    /**
     * Looks up each value as an option item of the named field, keeping the order given; repeated
     * values are not merged.
     */
    private static ArrayList<OptionItem> options(String field, String... values) {
        ArrayList<OptionItem> items = new ArrayList<>();
        for (String value : values) {
            items.add(HomeOptions.getOptionList(field).findItem(value));
        }
        return items;
    }

    @Test
    public void theMapsCriteriaAsUrlParamsFindJustTheirListingsAtTheServer() throws Exception {
        // the start's criteria (config defaults: active houses, condos, townhouses, multi-family in the market region)
        FilterCriteria criteria = new FilterCriteria();
        criteria.setRangeValue(PropertyField.PRICE, range("Price", "300000", "750000"));
        criteria.setRangeValue(PropertyField.BEDROOMS, range("Bedrooms", "3", null));
        criteria.addSortField(PropertyField.PRICE.getName(), SortField.SortOrder.ASCENDING);
        criteria.setBooleanValue("mraEnableZoomLevelEnhancements", true);
        StringBuilder params = new StringBuilder();
        SearchParamBuilder.buildUrlParams(criteria, params);
        String query = params.toString();
        // An open bedroom maximum must produce no max_br key at all; passing the query as the
        // message prints the whole string when any part of the check fails.
        assertTrue(query, query.contains("sort_by=price_asc") && query.contains("min_lp=300000")
                && query.contains("max_lp=750000") && query.contains("min_br=3") && !query.contains("max_br"));

        // Sends the encoded query on the search path with no body and reads the listings from the
        // answer.
        List<HomeAnnotation> found = ServerListings.listings(ServerListings.request("/listings/search?" + query, null));
        int expected = 0;
        StubServer server = ServerListings.server();
        // Counts by hand the stored listings the server should return: price within the range, at
        // least three bedrooms, Active status, a pt code of at most 3, and inside the latitude and
        // longitude box of the default region.
        for (com.google.gson.JsonObject l : server.getStore().listings) {
            double lat = l.get("lt").getAsDouble();
            double lon = l.get("ln").getAsDouble();
            int price = l.get("lp").getAsInt();
            if (price >= 300000 && price <= 750000 && l.get("br").getAsInt() >= 3 && l.get("st").getAsString().equals("Active")
                    && l.get("pt").getAsInt() <= 3 && lat >= 39.65 && lat <= 39.80 && lon >= -105.05 && lon <= -104.88) {
                expected++;
            }
        }
        // Guards against a pass where both counts are zero or trivially small.
        assertTrue(expected > 2);
        assertEquals(expected, found.size());
        int lastPrice = 0;
        // Prices must not decrease, matching price_asc; lastPrice starts at 0, so the first
        // listing always passes.
        for (HomeAnnotation listing : found) {
            assertTrue(listing.getPrice() >= lastPrice);
            lastPrice = listing.getPrice();
            assertTrue(listing.isActive());
            assertEquals("Residential", listing.getPropertyType().getMappedType());
        }
    }

    @Test
    public void jsonParamsReadBackIntoTheSameCriteria() throws Exception {
        // Builds criteria with two ranges, two option lists, two booleans, a descending sort and a
        // four-corner drawn polygon, to round-trip through buildJsonParams and criteriaFromJson.
        FilterCriteria criteria = new FilterCriteria();
        criteria.setRangeValue(PropertyField.PRICE, range("Price", "200000", "1000000"));
        criteria.setRangeValue(PropertyField.BATHROOMS, range("Bathrooms", "2", null));
        criteria.setOptionValues(PropertyField.PROPERTY_STATUS, options("PropertyStatus", "Active", "Pending"));
        criteria.setOptionValues(PropertyField.PROPERTY_TYPE, options("PropertyType", "Condo", "Townhouse"));
        criteria.setBooleanValue(PropertyField.OPEN_HOUSE, true);
        criteria.setBooleanValue(PropertyField.FEATURED, false);
        criteria.addSortField(PropertyField.SQR_FOOTAGE.getName(), SortField.SortOrder.DESCENDING);
        CoordinateRegionPolygon drawn = new CoordinateRegionPolygon();
        drawn.setOuterRing(new ArrayList<>(List.of(new Coordinate(39.70, -105.00), new Coordinate(39.76, -105.00),
                new Coordinate(39.76, -104.93), new Coordinate(39.70, -104.93))));
        criteria.setMapPolygonRegions(new ArrayList<>(List.of(drawn)));
        // Derives GeoJSON from the polygon so it can be compared with the GeoJSON that comes back
        // in the read criteria.
        criteria.setGeoJsonData(GeoJsonConverter.toGeoJson(criteria.getMapPolygonRegions()));

        JsonObject json = new JsonObject();
        SearchParamBuilder.buildJsonParams(criteria, json);
        // A drawn polygon region makes the search type DRAW, and the square-footage descending
        // sort is encoded as sqft_desc.
        assertEquals("DRAW", json.get("search_type").getAsString());
        assertEquals("sqft_desc", json.get("sort_by").getAsString());
        // statuses of a configured group travel under group_<group>_<param>, types under the plain param
        assertEquals("Pending", json.getAsJsonArray("group_Contingent_status").get(0).getAsString());
        // Two chosen property types give a two-element pt array.
        assertEquals(2, json.getAsJsonArray("pt").size());
        // Booleans are encoded as the strings "1" and "0", and a false value is sent rather than
        // omitted.
        assertEquals("1", json.get("oh").getAsString());
        assertEquals("0", json.get("f").getAsString());

        // criteriaFromJson takes an org.json JSONObject, so the Gson tree is serialized and parsed
        // into that library's form.
        FilterCriteria read = SearchParamBuilder.criteriaFromJson(new JSONObject(json.toString()));
        for (PropertyField field : new PropertyField[] {PropertyField.PRICE, PropertyField.BATHROOMS}) {
            assertEquals(criteria.getRangeValue(field), read.getRangeValue(field));
        }
        // Comparing as sets ignores the order in which option values come back.
        for (PropertyField field : new PropertyField[] {PropertyField.PROPERTY_STATUS, PropertyField.PROPERTY_TYPE}) {
            assertEquals(new HashSet<>(criteria.getOptionValues(field)), new HashSet<>(read.getOptionValues(field)));
        }
        assertTrue(read.getBooleanValue(PropertyField.OPEN_HOUSE));
        // CONTINGENCY is expected to read back as true even though it was never set on the
        // original; only the Pending status, sent under the Contingent group key, was given.
        assertTrue(read.getBooleanValue(PropertyField.CONTINGENCY));
        assertFalse(read.getBooleanValue(PropertyField.FEATURED));
        assertEquals(criteria.getSortField(0), read.getSortField(0));
        List<Coordinate> ring = read.getMapPolygonRegions().get(0).getOuterRing();
        // The drawn ring has four corners, and the read ring holds those four plus a fifth point
        // repeating the first.
        assertEquals(drawn.getOuterRing(), ring.subList(0, 4));
        assertEquals(ring.get(0), ring.get(4)); // GeoJSON rings come back closed
        assertEquals(criteria.getGeoJsonData(), read.getGeoJsonData());
        // Criteria read back with a drawn region are not treated as a bounded search.
        assertFalse(read.isBoundedSearch());

        // the server reads the same body: inside the drawn shape, with those filters, biggest first
        List<HomeAnnotation> found = ServerListings.listings(ServerListings.request("/listings/search", json.toString()));
        assertFalse(found.isEmpty());
        // Starts at Integer.MAX_VALUE so the first listing always passes the check that sizes only
        // go down.
        int lastSize = Integer.MAX_VALUE;
        for (HomeAnnotation listing : found) {
            // Every result must lie inside the drawn polygon and meet the open-house and
            // at-least-two-bathrooms filters.
            assertTrue(drawn.contains(listing.getCoordinate().getLatitude(), listing.getCoordinate().getLongitude()));
            assertTrue(listing.hasOpenHouse() && listing.getBathrooms() >= 2);
            assertTrue(listing.getSquareFootage() <= lastSize);
            lastSize = listing.getSquareFootage();
        }
    }

    /**
     * A single-listing search item is encoded as SEARCH_ITEM carrying its type and MLS id, and
     * reads back as a list search for that MLS number.
     */
    @Test
    public void aListingSearchItemTravelsAsItsNumber() throws Exception {
        FilterCriteria criteria = new FilterCriteria();
        MraSearchItem item = MraSearchItem.mraSearchItemFromType(HomeOptions.SearchItem.LISTING);
        item.setMlsNumber("4820274");
        item.setMlsId(12);
        criteria.setSearchItem(item);
        JsonObject json = new JsonObject();
        SearchParamBuilder.buildJsonParams(criteria, json);
        assertEquals("SEARCH_ITEM", json.get("search_type").getAsString());
        JsonObject sent = json.getAsJsonObject("search_item");
        assertEquals("LISTING", sent.get("type").getAsString());
        // The MLS id is set as the int 12 but is sent as the string "12".
        assertEquals("12", sent.get("mlsId").getAsString());

        FilterCriteria read = SearchParamBuilder.criteriaFromJson(new JSONObject(json.toString()));
        assertEquals("4820274", read.getMlsNumber());
        assertEquals(12, read.getMlsId());
        assertEquals(HomeOptions.SearchItem.LISTING, read.getSearchItem().getType());
        // The criteria read back are a list-type location search and are not in map mode.
        assertEquals(HomeOptions.SearchType.LIST, read.getLocationSearchType());
        assertFalse(read.isMapSearchMode());

        List<HomeAnnotation> found = ServerListings.listings(ServerListings.request("/listings/search", json.toString()));
        // The server answers with exactly the one listing that has that MLS number.
        assertEquals(1, found.size());
        assertEquals("4820274", found.get(0).getMlsNumber());
    }
}
