/*
 * Checks the downloaded listing database against the server search. An update runs through
 * PropertyDbUpdater, then the same criteria are searched locally through
 * PropertyDatabaseSearchTask and remotely through PropertySearchWebService, and both must find the
 * same listing ids. One StubServer serves every test; each test repoints the base URL at it. The
 * store's damagedDatabase switch is reset to none after each test so a damaged download does not
 * carry over. Callback results are collected in lists and awaited by polling the main looper.
 */
package com.aldevex.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.http.PropertyDbUpdateListener;
import com.aldevex.http.PropertyDbUpdateWebService;
import com.aldevex.http.PropertySearchWebService;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ListingDatabaseTest {
    /**
     * Started once before the class and stopped after it, shared by every test.
     */
    private static StubServer server;
    /**
     * Collects update results: an UpdateStatus, the string cancelled, or the failure Exception.
     */
    private final List<Object> outcome = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer().start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
    }

    @After
    public void undamage() {
        server.getStore().set("damagedDatabase", new JsonPrimitive("none"));
    }

    /**
     * Idles the main looper every 20 ms until done holds, failing once 20 seconds have passed by
     * the clock.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Starts an update and waits for the first completion, cancellation or failure; progress
     * reports are ignored.
     */
    private void update() throws InterruptedException {
        PropertyDbUpdater updater = new PropertyDbUpdater();
        updater.setListener(new PropertyDbUpdateListener() {
            public void onPropertyUpdateComplete(PropertyDbUpdateWebService.UpdateStatus status) {
                outcome.add(status);
            }

            public void onPropertyUpdateCancelled() {
                outcome.add("cancelled");
            }

            public void onPropertyUpdateProgress(String message, double percentComplete) {
            }

            public void onPropertyUpdateFailed(Exception e) {
                outcome.add(e);
            }
        });
        updater.startUpdate();
        waitUntil(() -> !outcome.isEmpty());
    }

    /**
     * Casts the task to set its listener, runs it on the thread pool executor and waits for
     * onSearchCompleted. A failed search fails the test from inside the callback, and
     * onProcessResults passes results through unchanged.
     */
    private static List<HomeAnnotation> search(AsyncTask<FilterCriteria, ?, ?> task, FilterCriteria criteria) throws InterruptedException {
        List<HomeAnnotation> found = new ArrayList<>();
        boolean[] done = {false};
        SearchListener listener = new SearchListener() {
            public List<HomeAnnotation> onProcessResults(FilterCriteria c, List<HomeAnnotation> results, int total) {
                return results;
            }

            public void onSearchCompleted(FilterCriteria c, List<HomeAnnotation> results, int total) {
                found.addAll(results);
                done[0] = true;
            }

            public void onSearchFailed(FilterCriteria c, Exception error) {
                fail(error.toString());
            }
        };
        if (task instanceof PropertySearchWebService) {
            ((PropertySearchWebService) task).setListener(listener);
        } else {
            ((PropertyDatabaseSearchTask) task).setListener(listener);
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, criteria);
        waitUntil(() -> done[0]);
        return found;
    }

    /**
     * A TreeSet gives sorted ids without duplicates, so two result lists compare equal whatever
     * their order.
     */
    private static Set<String> ids(List<HomeAnnotation> listings) {
        Set<String> ids = new TreeSet<>();
        for (HomeAnnotation listing : listings) {
            ids.add(listing.getListingId());
        }
        return ids;
    }

    @Test
    public void downloadedDatabaseFindsWhatTheServerFindsForTheSameRegionAndFilters() throws Exception {
        update();
        assertEquals(PropertyDbUpdateWebService.UpdateStatus.SUCCESS, outcome.get(0));
        // A successful update records a time under lastListingDbUpdate; 0 is the default when none
        // is stored.
        assertTrue(BaseApplication.getPreferences().getLong("lastListingDbUpdate", 0) > 0);

        FilterCriteria criteria = new FilterCriteria();
        criteria.setRangeValue(PropertyField.PRICE, new RangeValue(300000, 900000, null, null));
        // Integer.MAX_VALUE serves as the bedroom upper bound, leaving only the minimum of three.
        criteria.setRangeValue(PropertyField.BEDROOMS, new RangeValue(3, Integer.MAX_VALUE, null, null));
        List<HomeAnnotation> local = search(PropertyDatabaseSearchTask.create(BaseApplication.getMapHost()), criteria);
        // A copy keeps the remote-only flag off the criteria used for the local search.
        FilterCriteria remote = criteria.createCopy();
        remote.setBooleanValue("mraEnableZoomLevelEnhancements", true);
        List<HomeAnnotation> fromServer = search(new PropertySearchWebService(), remote);

        assertFalse(local.isEmpty());
        assertEquals(ids(fromServer), ids(local));
        // Local results must lie within the criteria's location region and meet the price and
        // bedroom limits.
        CoordinateRegion region = criteria.getLocationSearchRegion();
        for (HomeAnnotation listing : local) {
            assertTrue(region.contains(listing.getCoordinate().getLatitude(), listing.getCoordinate().getLongitude()));
            assertTrue(listing.getPrice() >= 300000 && listing.getPrice() <= 900000 && listing.getBedrooms() >= 3);
        }
        // open houses only, with no dates set
        criteria.setBooleanValue(PropertyField.OPEN_HOUSE, true);
        remote.setBooleanValue(PropertyField.OPEN_HOUSE, true);
        List<HomeAnnotation> openHouses = search(PropertyDatabaseSearchTask.create(BaseApplication.getMapHost()), criteria);
        assertFalse(openHouses.isEmpty());
        assertEquals(ids(search(new PropertySearchWebService(), remote)), ids(openHouses));
    }

    @Test
    public void damagedDatabaseIsRefusedAndTheAlternateSourceIsTried() throws Exception {
        // With only the primary download damaged the update still succeeds, and afterwards no
        // alternate source remains.
        server.getStore().set("damagedDatabase", new JsonPrimitive("primary"));
        update();
        assertEquals(PropertyDbUpdateWebService.UpdateStatus.SUCCESS, outcome.get(0));
        assertFalse(BaseApplication.getMapHost().hasAlternateSource());

        outcome.clear();
        // With alternate-source use reset and both downloads damaged, the update fails with the
        // app's update-failed message.
        BaseApplication.getMapHost().setUseAlternateSource(false);
        server.getStore().set("damagedDatabase", new JsonPrimitive("both"));
        update();
        assertEquals(BaseApplication.getAppContext().getString(R.string.error_update_failed), ((Exception) outcome.get(0)).getMessage());
    }

    @Test
    public void serverSearchKeepsToTheRegionAndTheCap() throws Exception {
        FilterCriteria criteria = new FilterCriteria();
        criteria.setBooleanValue("mraEnableZoomLevelEnhancements", true);
        // A search of the default criteria with no cap, giving the full count to compare against
        // the capped search.
        List<HomeAnnotation> all = search(new PropertySearchWebService(), criteria);
        CoordinateRegion region = criteria.getLocationSearchRegion();
        for (HomeAnnotation listing : all) {
            assertTrue(region.contains(listing.getCoordinate().getLatitude(), listing.getCoordinate().getLongitude()));
        }
        assertTrue(all.size() > 3);

        MapSearchController controller = MapSearchController.create(BaseApplication.getMapHost());
        int[] reported = {0};
        List<HomeAnnotation> capped = new ArrayList<>();
        controller.setListener(new SearchListener() {
            public List<HomeAnnotation> onProcessResults(FilterCriteria c, List<HomeAnnotation> results, int total) {
                return results;
            }

            public void onSearchCompleted(FilterCriteria c, List<HomeAnnotation> results, int total) {
                capped.addAll(results);
                reported[0] = total;
            }

            public void onSearchFailed(FilterCriteria c, Exception error) {
                fail(error.toString());
            }
        });
        // A cap of 3 limits the listings handed to onSearchCompleted, while the reported total
        // must still equal the uncapped count.
        criteria.setSearchResultsSize(3);
        controller.search(criteria);
        // Waits on the reported total, which is nonzero because the uncapped search found more
        // than three listings.
        waitUntil(() -> reported[0] > 0);
        assertNotNull(capped);
        assertTrue(capped.size() <= 3);
        assertEquals(all.size(), reported[0]);
    }
}
