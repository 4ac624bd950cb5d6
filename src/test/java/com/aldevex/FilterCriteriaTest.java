/*
 * Checks that filter criteria survive both createCopy and a round trip through a Parcel with
 * polygon regions, ranges, dates, sort fields, query items and a search item intact, that changing
 * a copy leaves its original alone, and that reset ends an MLS number search.
 */
package com.aldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.aldevex.apis.MraSearchItem;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.PropertyField;
import com.aldevex.search.RangeValue;
import com.aldevex.search.RegionQueryItem;
import com.aldevex.search.SortField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterCriteriaTest {

    /**
     * Writes the criteria into a pooled parcel and reads them back through CREATOR; rewinding to
     * position 0 is needed because writing leaves the position at the end, and recycle returns the
     * parcel to the pool once the new object is built.
     */
    private static FilterCriteria parcelled(FilterCriteria criteria) {
        Parcel parcel = Parcel.obtain();
        criteria.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        FilterCriteria read = FilterCriteria.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    @Test
    public void copiesAndParcelsKeepAPolygonRegion() {
        FilterCriteria criteria = new FilterCriteria();
        CoordinateRegionPolygon shape = new CoordinateRegionPolygon();
        // The outer ring spans latitude 39.70 to 39.80 and longitude -105.05 to -104.90; the inner
        // ring, 39.74 to 39.76 by -104.99 to -104.96, is a hole inside it.
        shape.setOuterRing(new ArrayList<>(List.of(new Coordinate(39.70, -105.05), new Coordinate(39.80, -105.05),
                new Coordinate(39.80, -104.90), new Coordinate(39.70, -104.90))));
        shape.addInnerRing(List.of(new Coordinate(39.74, -104.99), new Coordinate(39.76, -104.99),
                new Coordinate(39.76, -104.96), new Coordinate(39.74, -104.96)));
        criteria.setLocationSearchRegion(shape);
        criteria.setMapPolygonRegions(new ArrayList<>(List.of(shape)));
        criteria.setRangeValue(PropertyField.PRICE, new RangeValue(200000, 500000, "$200K", "$500K"));
        criteria.setDateValue(PropertyField.AVAILABLE_ON, new Date(1700000000000L));
        criteria.addSortField(PropertyField.LISTING_DATE.getName(), SortField.SortOrder.DESCENDING);
        criteria.getQueryItems().add(new RegionQueryItem("hood", "Highland"));
        // A location region set on its own makes the search type LAST_MAP.
        assertEquals(HomeOptions.SearchType.LAST_MAP, criteria.getLocationSearchType());

        FilterCriteria copy = criteria.createCopy();
        FilterCriteria parcelled = parcelled(criteria);
        for (FilterCriteria same : new FilterCriteria[] {copy, parcelled}) {
            assertEquals(criteria, same);
            // 0 is expected when nothing compared has changed; once the copy's region is replaced
            // below, the same call gives 1.
            assertEquals(0, criteria.requiresUpdateSinceLastQuery(same));
            // still a polygon with its hole
            assertTrue(same.getLocationSearchRegion().contains(39.72, -105.0));
            // (39.75, -104.97) falls inside the hole, so it is left out, while (39.72, -105.0)
            // lies inside the outer ring and west of the hole, so it is contained.
            assertFalse(same.getLocationSearchRegion().contains(39.75, -104.97));
        }
        // The copy holds its own list of map polygons, which is why resetting the copy's list
        // leaves the original with one.
        assertNotSame(criteria.getMapPolygonRegions(), copy.getMapPolygonRegions());
        // the copy is apart: moving its region and drawing again doesn't touch the original
        copy.setLocationSearchRegion(new CoordinateRegionMinMax(39.6, -105.1, 39.9, -104.8));
        copy.resetMapPolygonRegions();
        assertEquals(1, criteria.requiresUpdateSinceLastQuery(copy));
        assertEquals(1, criteria.getMapPolygonRegions().size());
        // The original's region still parcels to an equal region after the copy was changed.
        assertEquals(criteria.getLocationSearchRegion(), parcelled(criteria).getLocationSearchRegion());
    }

    @Test
    public void aSearchItemSurvivesTheCopyAndTheParcel() {
        FilterCriteria criteria = new FilterCriteria();
        MraSearchItem item = MraSearchItem.mraSearchItemFromType(HomeOptions.SearchItem.BOUNDED_SEARCH);
        // The bold tags in the display string are expected to be gone from the search title read
        // back.
        item.setDisplayString("<b>Highland</b> neighborhood");
        item.setUrl("http://127.0.0.1/regions/highland");
        item.setNeighborhood(true);
        item.getMetadata().put("id", "42");
        criteria.setSearchItem(item);
        for (FilterCriteria same : new FilterCriteria[] {criteria.createCopy(), parcelled(criteria)}) {
            MraSearchItem read = same.getSearchItem();
            assertEquals(HomeOptions.SearchItem.BOUNDED_SEARCH, read.getType());
            assertEquals("Highland neighborhood", read.getSearchTitle());
            assertEquals(item.getUrl(), read.getUrl());
            assertTrue(read.isNeighborhood());
            assertEquals("42", read.getMetadata().get("id"));
        }
    }

    @Test
    public void aResetEndsAnMlsNumberSearch() {
        FilterCriteria criteria = new FilterCriteria();
        // Any listing number in the list makes this an MLS number search; reset is expected to end
        // that.
        criteria.getMlsNumbers().add("1001");
        assertTrue(criteria.isMlsNumberSearch());
        criteria.reset();
        assertFalse(criteria.isMlsNumberSearch());
    }
}
