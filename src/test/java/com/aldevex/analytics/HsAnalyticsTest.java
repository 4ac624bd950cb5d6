/*
 * Checks that events passed to HsAnalytics reach the FirebaseAnalytics instance with the expected
 * name and bundle keys. Each check reads the newest entry that the instance's getLoggedEvents list
 * holds after a track or trackEvent call.
 */
package com.aldevex.analytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.util.Pair;

import com.aldevex.FilterCriteria;
import com.aldevex.search.OptionItem;
import com.aldevex.search.PropertyField;
import com.aldevex.search.RangeValue;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HsAnalyticsTest {

    /**
     * Returns the newest logged event; if nothing was logged the index is -1 and the get call
     * fails.
     */
    private static Pair<String, Bundle> lastEvent() {
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents();
        return events.get(events.size() - 1);
    }

    @Test
    public void eventsReachFirebaseWithTheirProperties() {
        // the app set up analytics on start; a search event carries the criteria's ranges and options
        FilterCriteria criteria = new FilterCriteria();
        // An upper bound of Integer.MAX_VALUE counts as open, so only the minimum is expected in
        // the bundle.
        criteria.setRangeValue(PropertyField.BEDROOMS, new RangeValue(3, Integer.MAX_VALUE, null, null));
        criteria.setOptionValues(PropertyField.PROPERTY_STATUS,
                new ArrayList<>(List.of(new OptionItem("Active", "A"), new OptionItem("Pending", "P"))));
        HsAnalytics.track(AnalyticsEvent.createFromFilter("Connect Search Run", criteria, "search_type", "filtered"));

        Pair<String, Bundle> event = lastEvent();
        // Spaces in the event name become underscores, so "Connect Search Run" arrives as
        // "Connect_Search_Run".
        assertEquals("Connect_Search_Run", event.first);
        assertEquals(3, event.second.getInt("beds_min"));
        assertFalse(event.second.containsKey("beds_max"));
        // Bathrooms were never set on the criteria, so no key for them may appear.
        assertFalse(event.second.containsKey("baths_min"));
        // Options are sent by their second value, in the order they were given.
        assertArrayEquals(new String[] {"A", "P"}, event.second.getStringArray("status"));
        assertEquals("filtered", event.second.getString("search_type"));

        // a category/action event with its goal name
        HsAnalytics.trackEvent("search", "hit search button", null, "ConductedSearch");
        event = lastEvent();
        assertEquals("search", event.first);
        assertEquals("hit search button", event.second.getString("action"));
        assertEquals("ConductedSearch", event.second.getString("goal"));
        // A null label is left out of the bundle rather than stored as null.
        assertFalse(event.second.containsKey("label"));
    }
}
