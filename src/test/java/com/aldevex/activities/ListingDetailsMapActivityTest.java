/*
 * Robolectric tests of the listing map screen, run against a local stub HTTP server that is
 * started for each test. Before each test, the app's base URL is pointed at that server, and
 * listing 1001's annotation JSON is read from it to build the HomeAnnotation and its details URL.
 * Each test opens the map screen with an intent and polls the main looper until the maps host
 * shows markers. It then clicks tabs or amenity buttons and checks the map type, the visibility of
 * the containers and the marker count. Teardown drains AsyncTask's serial executor before it stops
 * the server.
 */
package com.aldevex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.search.HomeAnnotation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.gms.MapsHost;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ListingDetailsMapActivityTest {
    /**
     * A new server for each test, started in startServer and stopped in stopServer.
     */
    private StubServer server;
    private HomeAnnotation annotation;
    private String detailsUrl;

    @Before
    public void startServer() throws Exception {
        // The base URL is read back with getBaseUrl rather than built from a fixed port.
        server = new StubServer().start(0);
        // This must run before any activity is built, so that the app's requests go to this
        // server.
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
        try (InputStream in = new URL(server.getBaseUrl() + "/listings/annotations?ids=1001").openStream()) {
            // The listing is taken from the server itself, so its fields match the amenities and
            // details the same server serves.
            JSONObject listing = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("listings").getJSONObject(0);
            annotation = new HomeAnnotation(listing, null);
            // The "ldp" field is the details URL; the amenities test derives its amenities URL
            // from it.
            detailsUrl = listing.getString("ldp");
        }
    }

    @After
    public void stopServer() throws Exception {
        // The screen's amenity loads end before their server goes: one cut off would hold
        // AsyncTask's serial executor, and every later test's tasks, until its read times out.
        FutureTask<Void> queued = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(queued);
        queued.get(40, TimeUnit.SECONDS);
        server.stop();
    }

    /**
     * Uses the same extra keys the details screen puts on its intent, plus the amenities URL and a
     * normal map type.
     */
    private ListingDetailsMapActivity open(String amenitiesUrl) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListingDetailsMapActivity.class);
        intent.putExtra("com.aldevex.ANNOTATION", annotation);
        intent.putExtra("amenitiesUrl", amenitiesUrl);
        intent.putExtra("mapType", GoogleMap.MAP_TYPE_NORMAL);
        return start(intent);
    }

    private static ListingDetailsMapActivity start(Intent intent) throws InterruptedException {
        // setup drives the activity through create, start and resume; the screen counts as ready
        // once the maps host exists and has at least the listing's marker.
        ListingDetailsMapActivity activity = Robolectric.buildActivity(ListingDetailsMapActivity.class, intent).setup().get();
        waitFor(() -> MapsHost.current() != null && !MapsHost.current().markers.isEmpty());
        return activity;
    }

    /**
     * Polls for up to 20000 ms and fails with "timed out" past that deadline.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idling the main looper runs callbacks posted there, such as finished background
            // loads; the sleep gives worker threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void clickTab(ListingDetailsMapActivity activity, int position) {
        TabLayout tabs = activity.findViewById(R.id.mapTabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> markerTitles() {
        List<String> titles = new ArrayList<>();
        for (MapsHost.StandInMap.MarkerState marker : MapsHost.current().markers) {
            // Reads the "Title" property that the maps host recorded for each marker, in marker
            // order.
            titles.add((String) marker.props.get("Title"));
        }
        return titles;
    }

    @Test
    public void theDetailsPagesMapOpensTheListingMarkedAtItsCoordinatesWhoseTabsSwitchHybridAndStreetView() throws Exception {
        ActivityController<ListingDetailsActivity> details = Robolectric.buildActivity(ListingDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ListingDetailsActivity.class).putExtra("com.aldevex.ANNOTATION", annotation)).setup();
        ViewPager pager = details.get().findViewById(R.id.listing_details_pager);
        waitFor(() -> pager.getAdapter() != null);
        pager.setCurrentItem(1); // Features: highlights, divider, map, divider
        shadowOf(Looper.getMainLooper()).idle();
        // instantiateItem returns the fragment that the pager already holds at position 1, after
        // the idle above.
        Fragment features = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
        // Child 2 of the widgets container is the map widget, after the highlights and the first
        // divider.
        ViewGroup mapWidget = (ViewGroup) ((ViewGroup) features.getView().findViewById(R.id.listing_details_widgets)).getChildAt(2);
        mapWidget.getChildAt(1).performClick(); // the listing's coordinates under the title
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity only records and consumes the intent, so the test builds the map
        // screen from it itself.
        Intent opened = shadowOf(details.get()).getNextStartedActivity();
        details.pause().stop().destroy();
        assertEquals(ListingDetailsMapActivity.class.getName(), opened.getComponent().getClassName());

        ListingDetailsMapActivity activity = start(opened);
        MapsHost.StandInMap map = MapsHost.current();
        // Exactly one marker: the listing, since no amenity category is on yet.
        assertEquals(1, map.markers.size());
        LatLng position = (LatLng) map.markers.get(0).props.get("Position");
        assertEquals(annotation.getCoordinate().getLatitude(), position.latitude, 1e-9);
        assertEquals(annotation.getCoordinate().getLongitude(), position.longitude, 1e-9);

        clickTab(activity, 1);
        // Tab 1 switches the map to hybrid.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.delegate.getMapType());

        // the stand-in host has no panoramas, so street view says there is none
        clickTab(activity, 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.streetViewContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mapContainer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noStreetViewMessage).getVisibility());

        // Going back to tab 0 restores the normal type and hides the no-street-view message.
        clickTab(activity, 0);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.delegate.getMapType());
        assertEquals(View.GONE, activity.findViewById(R.id.noStreetViewMessage).getVisibility());
    }

    @Test
    public void aCategoryTurnedOnShowsItsAmenitiesFromTheServerAndTurnedOffRemovesThem() throws Exception {
        // The amenities URL is the details URL with its "/details" segment replaced by
        // "/amenities".
        ListingDetailsMapActivity activity = open(detailsUrl.replace("/details", "/amenities"));
        View schools = activity.findViewById(R.id.amenitySchoolsButton);
        schools.performClick();
        // Four markers: the listing plus three schools.
        waitFor(() -> MapsHost.current().markers.size() == 4);
        assertTrue(schools.isSelected());
        assertTrue(markerTitles().containsAll(List.of("Elementary School", "Middle School", "High School")));

        activity.findViewById(R.id.amenityFoodButton).performClick();
        // Checked right after the click, without polling: 1 listing + 3 schools + 3 food places =
        // 7.
        assertEquals(7, MapsHost.current().markers.size());

        schools.performClick();
        // Turning schools off leaves the listing and the three food places.
        assertEquals(4, MapsHost.current().markers.size());
        assertTrue(markerTitles().containsAll(List.of("Diner", "Pizzeria", "Taqueria")));
        assertTrue(!markerTitles().contains("High School"));
    }

    @Test
    public void aFailedAmenitiesLoadOffersRetry() throws Exception {
        // The server has no such listing, so the amenities load fails.
        ListingDetailsMapActivity activity = open(server.getBaseUrl() + "/listings/no-such-listing/amenities");
        View root = activity.getWindow().getDecorView();
        waitFor(() -> findText(root, "Retry") != null);
        assertTrue(findText(root, "Amenities Failed to Load") != null);

        View retry = findText(root, "Retry");
        retry.performClick();
        // Succeeds once a different Retry view is shown, which shows that the retry ran and failed
        // again.
        waitFor(() -> findText(root, "Retry") != null && findText(root, "Retry") != retry);
    }

    /**
     * Depth-first search for a TextView whose text equals the given text exactly and that isShown
     * (it and its ancestors visible); returns the first match in child order, or null.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
