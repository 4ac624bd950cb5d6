/*
 * Drives the MLS chooser dialog from ShowTitleFragment against a StubServer that each test starts
 * and points the app at through BaseApplication's URL override. The first test grants fine
 * location and simulates a GPS fix before showing the chooser. It then checks that a Nearby group
 * comes ahead of the state groups, that the search field filters rows while keeping their
 * headings, and that only a tap on a real MLS row reaches the selection listener. The second test
 * makes the first load fail, restores the server, and checks that the retry control loads the
 * list.
 */
package com.aldevex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.models.MLS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MlsChoiceTest {
    private StubServer server;
    private FragmentManager fm;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, and the override sends the app's requests to it.
        server = new StubServer().start(0);
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
        // FragmentNavigatorTest's HostActivity is built through setup, so its fragment manager is
        // ready for the chooser's commit.
        fm = Robolectric.buildActivity(FragmentNavigatorTest.HostActivity.class).setup().get().getSupportFragmentManager();
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the override keeps later tests from sending requests to a server that has
        // stopped.
        BaseApplication.setBaseUrlOverride(null);
    }

    /**
     * Flattens the adapter into strings so whole layouts can be compared in one assertion. An MLS
     * whose id is -1 is a group heading and becomes "# " plus its group; any other row becomes its
     * name. For example, the heading for the Colorado group reads "# Colorado".
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            MLS mls = (MLS) list.getItemAtPosition(i);
            rows.add(mls.getId() == -1 ? "# " + mls.getGroup() : mls.getName());
        }
        return rows;
    }

    @Test
    public void theMlsesNearTheDeviceComeFirstAndATapChoosesOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission, an enabled GPS provider and the simulated fix are all in place before
        // the chooser is shown, so the Nearby group asserted below can come from the denver
        // coordinates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location denver = new Location(LocationManager.GPS_PROVIDER);
        denver.setLatitude(39.75);
        denver.setLongitude(-105.0);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(denver);

        ShowTitleFragment chooser = ShowTitleFragment.newInstance(true);
        List<MLS> chosen = new ArrayList<>();
        // Every selection is appended, so the list's size counts how many taps reached the
        // listener.
        chooser.setOnMlsSelectedListener(chosen::add);
        FragmentNavigator.show(fm, chooser);
        // Idling runs the pending fragment transaction, so the dialog exists before
        // ShadowDialog.getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(android.R.id.list);
        // The rows arrive asynchronously from the server, so the test polls instead of asserting
        // at once.
        AccountScreensTest.waitFor(() -> list.getCount() > 0);

        List<String> all = rows(list);
        // The first five rows fix the order: the Nearby heading with its three MLSes, then the
        // first state heading.
        assertEquals(List.of("# Nearby", "Front Range MLS", "Pikes Peak MLS", "Northern Colorado MLS", "# Colorado"), all.subList(0, 5));
        // Wyoming's MLS must still be present and must come after those five rows, so the nearby
        // grouping sits ahead of the state groups without replacing them.
        assertTrue(all.contains("# Wyoming") && all.contains("Cheyenne Board MLS") && all.indexOf("Cheyenne Board MLS") > 4);
        assertEquals(android.view.View.VISIBLE, dialog.findViewById(R.id.mlsListTitle).getVisibility());

        // typing keeps the matching MLSes under their headings; a flagged one is left out
        ((EditText) dialog.findViewById(R.id.mlsSearchField)).setText("slope");
        // A query that matches nothing empties the list completely, so headings with no surviving
        // rows are dropped too.
        AccountScreensTest.waitFor(() -> list.getCount() == 0);
        ((EditText) dialog.findViewById(R.id.mlsSearchField)).setText("peak");
        // "peak" matches one MLS, which shows twice, once under Nearby and once under its state,
        // and each copy has its heading: 2 headings plus 2 rows gives the count of 4.
        AccountScreensTest.waitFor(() -> list.getCount() == 4);
        assertEquals(List.of("# Nearby", "Pikes Peak MLS", "# Colorado", "Pikes Peak MLS"), rows(list));

        // Row 0 is the Nearby heading, so tapping it must leave chosen empty.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(chosen.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(1, chosen.size());
        // The listener receives the server's MLS object for the tapped row, and the test
        // identifies it by id.
        assertEquals(14, chosen.get(0).getId());
        assertEquals("Pikes Peak MLS", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void aFailedLoadOffersRetryWhichLoadsTheList() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Nothing answers at this address, so the first load fails and the retry control becomes
        // visible.
        BaseApplication.setBaseUrlOverride("http://127.0.0.1:1");
        ShowTitleFragment chooser = ShowTitleFragment.newInstance(true);
        FragmentNavigator.show(fm, chooser);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = chooser.getDialog();
        android.view.View retry = dialog.findViewById(R.id.mlsListRetry);
        AccountScreensTest.waitFor(() -> retry.getVisibility() == android.view.View.VISIBLE);

        // The server URL is restored before the click, so only the retried request can succeed.
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
        retry.performClick();
        ListView list = dialog.findViewById(android.R.id.list);
        AccountScreensTest.waitFor(() -> list.getCount() > 0);
        // A row from the server's data in the list shows that the retry completed the load.
        assertTrue(rows(list).contains("Cheyenne Board MLS"));
    }
}
