/*
 * End-to-end Robolectric tests of the map screen against one stub server shared by the whole
 * class. Each test starts from the launcher through start(), which waits until the search has
 * ended and the list and the markers show the same places. Tests then dispatch touches, choose
 * menu items, sort, draw shapes or use the search screen. Results are checked against an
 * independent server search, run with PropertySearchWebService on a copy of the screen's criteria.
 * The base URL override is reset before each test because one test redirects the app to a second
 * server.
 */
package com.aldevex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.IntroPagerFragment;
import com.aldevex.fragments.MapLegendFragment;
import com.aldevex.fragments.PropertyGridFragment;
import com.aldevex.fragments.SearchFragment;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.maps.MapProvider;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SearchListener;
import com.aldevex.views.NavigationMenuView.MenuButton;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import stubs.gms.MapsHost;
import stubs.server.Store;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * Static: started once before all tests and stopped once after them.
     */
    private static StubServer server;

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
        // Reset for each test, since the cap test points the app at its own crowded server.
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
    }

    /**
     * Polls with a 20000 ms deadline, idling the main looper so that posted results get delivered.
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

    /** The app from its launcher to the map screen with its first listings. */
    static MapActivity start() throws Exception {
        // The launcher forwards to the map activity class that MapProvider chooses and finishes
        // itself; the test builds that forwarded intent.
        StartActivity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MapProvider.getMapActivityClass().getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        MapActivity map = (MapActivity) Robolectric.buildActivity(MapProvider.getMapActivityClass(), next).setup().get();
        waitForResults(map);
        return map;
    }

    /** Until the search has ended and the list shows the listings the map shows. */
    static void waitForResults(MapActivity map) throws InterruptedException {
        TextView count = map.findViewById(R.id.count_label);
        // Three conditions: the label ends in "homes", the search controller is idle, and the set
        // of listed positions equals the set of marker positions.
        waitUntil(() -> count.getText().toString().endsWith("homes") && !map.searchController.isRunning() && places(listed(map)).equals(markerPlaces()));
    }

    static Set<String> places(List<HomeAnnotation> listings) {
        Set<String> places = new TreeSet<>();
        for (HomeAnnotation listing : listings) {
            // Building a LatLng gives the same toString format as the markers' "Position"
            // property, so the two sets compare as strings; a TreeSet ignores order and
            // duplicates.
            places.add(new LatLng(listing.getCoordinate().getLatitude(), listing.getCoordinate().getLongitude()).toString());
        }
        return places;
    }

    static Set<String> markerPlaces() {
        Set<String> places = new TreeSet<>();
        for (MapsHost.StandInMap.MarkerState marker : MapsHost.current().markers) {
            places.add(marker.props.get("Position").toString());
        }
        return places;
    }

    /**
     * The view's window offset is added to x and y, and the event is dispatched from the decor
     * view, so hit testing routes it as it would a real touch.
     */
    static void touch(Activity activity, View view, int action, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0));
    }

    /**
     * Down then up at one point, then an idle so that click handlers posted to the main looper
     * run.
     */
    static void tap(Activity activity, View view, float x, float y) {
        touch(activity, view, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, view, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the adapter's annotations up to its item count, which is what the list currently
     * shows.
     */
    static List<HomeAnnotation> listed(MapActivity map) {
        RecyclerView list = map.findViewById(R.id.propertyRecyclerView);
        List<HomeAnnotation> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            shown.add(((com.aldevex.adapters.PropertyRecyclerAdapter) list.getAdapter()).getAnnotations().get(i));
        }
        return shown;
    }

    /**
     * Sorted id sets, so comparisons ignore order.
     */
    static Set<String> ids(List<HomeAnnotation> listings) {
        Set<String> ids = new TreeSet<>();
        for (HomeAnnotation listing : listings) {
            ids.add(listing.getListingId());
        }
        return ids;
    }

    /** The same criteria searched on the server (the app's remote search). */
    static List<HomeAnnotation> serverSearch(FilterCriteria criteria) throws InterruptedException {
        // Both found and the one-element done array are filled in by the listener; the array lets
        // the anonymous class set the flag.
        List<HomeAnnotation> found = new ArrayList<>();
        boolean[] done = {false};
        PropertySearchWebService search = new PropertySearchWebService();
        search.setListener(new SearchListener() {
            // Results pass through unchanged, so completion sees the server's list as is.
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
        });
        // the app's server search of the map region: as with the listing database bypassed
        FilterCriteria copy = criteria.createCopy();
        copy.setBooleanValue("mraEnableZoomLevelEnhancements", true);
        // Runs on the thread pool, so it does not wait behind tasks queued on AsyncTask's serial
        // executor.
        search.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, copy);
        // The completion callback runs on the main thread, which waitUntil keeps idling.
        waitUntil(() -> done[0]);
        return found;
    }

    @Test
    public void startShowsTheServersListingsForTheDefaultRegion() throws Exception {
        MapActivity map = start();
        CoordinateRegion region = map.getFilterCriteria().getLocationSearchRegion();
        List<HomeAnnotation> shown = listed(map);
        assertFalse(shown.isEmpty());
        for (HomeAnnotation listing : shown) {
            assertTrue(region.contains(listing.getCoordinate().getLatitude(), listing.getCoordinate().getLongitude()));
        }
        // Proves the screen shows exactly what the server returns for the same region.
        assertEquals(ids(serverSearch(map.getFilterCriteria())), ids(shown));
        // The label format is "<count> homes", with a count equal to the list size.
        assertEquals(shown.size() + " homes", ((TextView) map.findViewById(R.id.count_label)).getText().toString());
        assertEquals(shown.size(), MapsHost.current().markers.size());
    }

    @Test
    public void aStartWithAStoredChatAccountTakesItsRoleAndSearchesAgain() throws Exception {
        com.aldevex.auth.AuthUtils.getInstance().login("pat@example.com", "secret1");
        MapActivity map = start();
        // The role comes back from the logged-in account asynchronously, so the test polls the
        // preference before checking the analytics user property.
        waitUntil(() -> "listHubMember".equals(BaseApplication.getPreferences().getString("role", null)));
        assertEquals("listHubMember", com.google.firebase.analytics.FirebaseAnalytics.getInstance(map).getUserProperties().get("role"));
        waitForResults(map);
        // No sticky ChatReadyEvent is left on the default bus.
        assertEquals(null, de.greenrobot.event.EventBus.getDefault().getStickyEvent(com.aldevex.events.ChatReadyEvent.class));
    }

    @Test
    public void markerTapShowsTheListingAndItsBalloonOpensTheDetails() throws Exception {
        MapActivity map = start();
        MapsHost.StandInMap host = MapsHost.current();
        MapsHost.StandInMap.MarkerState marker = host.markers.get(0);
        Rect bounds = marker.bounds();
        // Taps 4 px above the bottom of the marker's bounds, horizontally centred, which is inside
        // the marker.
        tap(map, host.view, bounds.centerX(), bounds.bottom - 4);

        View balloon = map.findViewById(R.id.balloonView);
        assertEquals(View.VISIBLE, balloon.getVisibility());
        LatLng position = (LatLng) marker.props.get("Position");
        HomeAnnotation selected = null;
        for (HomeAnnotation listing : listed(map)) {
            // The listing is found by exact coordinate equality; if several listings match, the
            // last one wins.
            if (listing.getCoordinate().getLatitude() == position.latitude && listing.getCoordinate().getLongitude() == position.longitude) {
                selected = listing;
            }
        }
        assertNotNull(selected);
        assertEquals(selected.getPriceText(), ((TextView) map.findViewById(R.id.balloon_price)).getText().toString());

        // The balloon's click area starts the details screen with the selected listing's
        // annotation.
        map.findViewById(R.id.balloon_click_container).performClick();
        Intent details = shadowOf(map).getNextStartedActivity();
        assertEquals("com.aldevex.activities.ListingDetailsActivity", details.getComponent().getClassName());
        assertEquals(selected.getListingId(), ((HomeAnnotation) details.getParcelableExtra("com.aldevex.ANNOTATION")).getListingId());
    }

    @Test
    public void movingTheMapSearchesTheNewRegion() throws Exception {
        MapActivity map = start();
        Set<String> before = ids(listed(map));
        MapsHost.StandInMap host = MapsHost.current();
        View surface = host.view;
        // Drag from the centre: ten moves, each width/20 further left, for half the width in
        // total, then up at the same end point.
        float x = surface.getWidth() / 2f, y = surface.getHeight() / 2f;
        touch(map, surface, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            touch(map, surface, MotionEvent.ACTION_MOVE, x - i * surface.getWidth() / 20f, y);
        }
        touch(map, surface, MotionEvent.ACTION_UP, x - surface.getWidth() / 2f, y);
        shadowOf(Looper.getMainLooper()).idle();
        waitForResults(map);

        CoordinateRegion region = map.getFilterCriteria().getLocationSearchRegion();
        List<HomeAnnotation> shown = listed(map);
        // Dragging the content left brings the area to its east into view, so the region's west
        // edge must now lie east of -105.05.
        assertTrue(region.getWest() > -105.05);
        for (HomeAnnotation listing : shown) {
            assertTrue(region.contains(listing.getCoordinate().getLatitude(), listing.getCoordinate().getLongitude()));
        }
        // The new region must bring a different set of listings.
        assertFalse(before.equals(ids(shown)));
        assertEquals(ids(serverSearch(map.getFilterCriteria())), ids(shown));
    }

    @Test
    public void listSortsByPriceSizeAndDateBothWaysAndATapOpensDetails() throws Exception {
        MapActivity map = start();
        // Navigation menu buttons are found by their MenuButton tag.
        map.findViewById(R.id.navigation_menu).findViewWithTag(com.aldevex.views.NavigationMenuView.MenuButton.List).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PropertyGridFragment grid = map.getListFragment();
        assertTrue(grid.isVisible());

        // Each row holds the menu title, the field for key, and the direction: 1 for ascending, -1
        // for descending.
        String[][] choices = {{"Price: low to high", "price", "1"}, {"Size: high to low", "size", "-1"}, {"Date listed: newest first", "date", "-1"}};
        for (String[] choice : choices) {
            map.findViewById(R.id.sortButton).performClick();
            ShadowPopupMenu.getLatestPopupMenu().getMenu();
            android.view.Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
            int item = -1;
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(choice[0])) {
                    item = menu.getItem(i).getItemId();
                }
            }
            assertTrue(choice[0], item >= 0);
            // Calls the popup's click listener with the item whose title matched, as a tap on it
            // would.
            shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(item));
            TextView sortLabel = map.findViewById(R.id.sortButton);
            // Waits until the sort button shows the chosen title, meaning the new order has been
            // applied.
            waitUntil(() -> sortLabel.getText().toString().equalsIgnoreCase(choice[0]));
            List<HomeAnnotation> shown = listed(map);
            for (int i = 1; i < shown.size(); i++) {
                long a = key(shown.get(i - 1), choice[1]), b = key(shown.get(i), choice[1]);
                // The compare result times the direction must not be positive. Ascending price
                // with a=300000 and b=250000 gives 1*1=1 and fails; descending size with a=1200
                // and b=1500 gives -1*-1=1 and fails. Equal keys always pass.
                assertTrue(choice[0] + " " + a + " " + b + " at " + i, Long.compare(a, b) * Integer.parseInt(choice[2]) <= 0);
            }
        }

        RecyclerView list = map.findViewById(R.id.propertyRecyclerView);
        // Runs after the last sort, so the first row is the newest listing.
        HomeAnnotation first = listed(map).get(0);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent details = shadowOf(map).getNextStartedActivity();
        assertEquals(first.getListingId(), ((HomeAnnotation) details.getParcelableExtra("com.aldevex.ANNOTATION")).getListingId());
    }

    /**
     * A missing listing date maps to Long.MIN_VALUE, so undated listings count as the oldest and
     * must come last in newest-first order.
     */
    private static long key(HomeAnnotation listing, String field) {
        switch (field) {
            case "price": return listing.getPrice();
            case "size": return listing.getSquareFootage();
            default: return listing.getListingDate() == null ? Long.MIN_VALUE : listing.getListingDate().getTime();
        }
    }

    @Test
    public void aShapeDrawnOnTheMapBecomesTheSearchRegion() throws Exception {
        MapActivity map = start();
        int before = listed(map).size();
        // Taps 5 px in from the draw tool's top-left corner to open the drawing overlay.
        tap(map, map.findViewById(R.id.maps_draw_tool), 5, 5);
        View draw = map.findViewById(R.id.polygon_draw_view);
        assertEquals(View.VISIBLE, draw.getVisibility());

        // a square over the left half of the map, drawn with a finger
        float w = draw.getWidth(), h = draw.getHeight();
        // Five points, the last equal to the first so the square closes; x runs from 5% to 50% of
        // the width and y from 20% to 80% of the height.
        float[][] corners = {{w * 0.05f, h * 0.2f}, {w * 0.5f, h * 0.2f}, {w * 0.5f, h * 0.8f}, {w * 0.05f, h * 0.8f}, {w * 0.05f, h * 0.2f}};
        touch(map, draw, MotionEvent.ACTION_DOWN, corners[0][0], corners[0][1]);
        for (int c = 1; c < corners.length; c++) {
            for (int s = 1; s <= 8; s++) {
                // Eight interpolated moves per side; with w=1000 on the top side, s=4 gives 50 +
                // 450*4/8 = 275.
                float fx = corners[c - 1][0] + (corners[c][0] - corners[c - 1][0]) * s / 8, fy = corners[c - 1][1] + (corners[c][1] - corners[c - 1][1]) * s / 8;
                touch(map, draw, MotionEvent.ACTION_MOVE, fx, fy);
            }
        }
        touch(map, draw, MotionEvent.ACTION_UP, corners[0][0], corners[0][1]);
        shadowOf(Looper.getMainLooper()).idle();
        waitForResults(map);

        // After the finger lifts, the overlay hides and the shape appears once on the map and once
        // in the criteria.
        assertEquals(View.GONE, draw.getVisibility());
        assertEquals(1, MapsHost.current().polygons.size());
        FilterCriteria criteria = map.getFilterCriteria();
        assertEquals(1, criteria.getMapPolygonRegions().size());
        List<HomeAnnotation> shown = listed(map);
        // The shape covers only part of the view, so it must yield fewer listings than before.
        assertTrue(shown.size() < before);
        for (HomeAnnotation listing : shown) {
            assertTrue(criteria.getMapPolygonRegions().get(0).contains(listing.getCoordinate().getLatitude(), listing.getCoordinate().getLongitude()));
        }
        assertEquals(ids(serverSearch(criteria)), ids(shown));
    }

    /** In the search screen over the map: types the text, chooses the suggestion offered first, then searches. */
    private static void searchFor(MapActivity map, String text, String choice) throws InterruptedException {
        map.findViewById(R.id.navigation_menu).findViewWithTag(MenuButton.Search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView field = map.findViewById(R.id.search_text);
        ListView suggestions = map.findViewById(R.id.suggestion_list);
        field.requestFocus();
        field.setText(text);
        // Waits for suggestions to load and for the first one to begin with the expected text.
        waitUntil(() -> suggestions.getCount() > 0 && ((MraSearchItem) suggestions.getItemAtPosition(0)).getDisplayString().startsWith(choice));
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        SearchFragment search = FragmentNavigator.findFragment(map.getSupportFragmentManager(), SearchFragment.TAG);
        // For a bounded choice, this waits until its shape has been added to the criteria before
        // searching.
        waitUntil(() -> !search.getCriteria().isBoundedSearch() || search.getCriteria().hasMapPolygonRegions());
        map.findViewById(R.id.search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitForResults(map);
    }

    @Test
    public void aPlaceChosenInTheSearchScreenMovesTheMapThereAndShowsItsListings() throws Exception {
        MapActivity map = start();
        searchFor(map, "jeffco", "Jeffco Public Schools");
        FilterCriteria criteria = map.getFilterCriteria();
        // The chosen place's shape becomes the first polygon region; every vertex must lie inside
        // the location search region the map moved to.
        CoordinateRegionPolygon shape = criteria.getMapPolygonRegions().get(0);
        for (int i = 0; i < shape.size(); i++) {
            assertTrue(criteria.getLocationSearchRegion().contains(shape.getCoordinate(i).getLatitude(), shape.getCoordinate(i).getLongitude()));
        }
        List<HomeAnnotation> shown = listed(map);
        // Exactly five listings fall inside this shape in the stub data.
        assertEquals(5, shown.size());
        for (HomeAnnotation listing : shown) {
            assertTrue(shape.contains(listing.getCoordinate().getLatitude(), listing.getCoordinate().getLongitude()));
        }
        assertEquals(ids(serverSearch(criteria)), ids(shown));

        // the current location: a fix in Boulder, shown with the config's search span
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.0085);
        fix.setLongitude(-105.272);
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        searchFor(map, "", "Current Location");
        CoordinateRegion region = map.getFilterCriteria().getLocationSearchRegion();
        assertEquals(40.0085, region.getCenterLatitude(), 0.001);
        assertEquals(-105.272, region.getCenterLongitude(), 0.001);
        // Only the smaller of the two spans is checked, within 0.005 of 0.03.
        assertEquals(0.03, Math.min(region.getLatitudeSpan(), region.getLongitudeSpan()), 0.005);
        assertFalse(listed(map).isEmpty());
        assertEquals(ids(serverSearch(map.getFilterCriteria())), ids(listed(map)));
    }

    @Test
    public void moreListingsInViewThanTheCapShowTheCappedResultAndSaySo() throws Exception {
        // Clones the first stored listing 270 times with new ids on a grid of 18 rows; i=37 gives
        // row 1, column 2: latitude 39.704, longitude -104.996.
        Store store = new Store(Store.defaultDir());
        for (int i = 0; i < 270; i++) {
            JsonObject listing = store.listings.get(0).deepCopy();
            listing.addProperty("id", 5000 + i);
            listing.addProperty("mls", "95" + i);
            listing.addProperty("iu", "95" + i);
            listing.addProperty("lt", 39.70 + i % 18 * 0.002);
            listing.addProperty("ln", -105.0 + i / 18 * 0.004);
            store.listings.add(listing);
        }
        // A second server with the enlarged store; finally stops it, and the next test's setup
        // points the app back at the shared server.
        StubServer crowded = new StubServer(store).start(0);
        BaseApplication.setBaseUrlOverride(crowded.getBaseUrl());
        try {
            MapActivity map = start();
            String count = ((TextView) map.findViewById(R.id.count_label)).getText().toString();
            // The label reads "250 of N homes", with N between 270 and 299: the 270 added listings
            // plus any stored ones in view.
            assertTrue(count, count.matches("250 of 2[7-9]\\d homes"));
            assertEquals(250, listed(map).size());
            assertEquals(250, MapsHost.current().markers.size());
        } finally {
            crowded.stop();
        }
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletEachNavigationItemOpensItsScreen() throws Exception {
        MapActivity map = start();
        View menu = map.findViewById(R.id.navigation_menu);
        FragmentManager fm = map.getSupportFragmentManager();
        for (MenuButton button : new MenuButton[] {MenuButton.Search, MenuButton.SavedSearches, MenuButton.AgentRoster,
                MenuButton.Feedback, MenuButton.ShareApp, MenuButton.MyAccount, MenuButton.Chat, MenuButton.HomeSpotter}) {
            // A snapshot taken before the tap, so a fragment that appears afterwards can be told
            // apart.
            List<Fragment> shown = new ArrayList<>(fm.getFragments());
            View item = menu.findViewWithTag(button);
            // the menu scrolls to the items below the screen's edge
            item.requestRectangleOnScreen(new android.graphics.Rect(0, 0, item.getWidth(), item.getHeight()), true);
            tap(map, item, item.getWidth() / 2f, item.getHeight() / 2f);
            // a screen in the layout's containers, a dialog, or another activity
            assertTrue(button.name(), fm.getFragments().stream().anyMatch(f -> !shown.contains(f)
                    && (f.isVisible() || f instanceof DialogFragment && ((DialogFragment) f).getShowsDialog())) || shadowOf(map).getNextStartedActivity() != null);
        }
    }

    @Test
    public void legendAndNavigationMenu() throws Exception {
        MapActivity map = start();
        tap(map, map.findViewById(R.id.map_legend), 5, 5);
        MapLegendFragment legend = (MapLegendFragment) map.getSupportFragmentManager().findFragmentByTag(MapLegendFragment.TAG);
        // its page comes from the server
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf((WebView) legend.getDialog().findViewById(R.id.legendWebView)).getLastLoadedUrl()).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(page.getContentType().startsWith("text/html"));

        View menu = map.findViewById(R.id.navigation_menu);
        menu.findViewWithTag(com.aldevex.views.NavigationMenuView.MenuButton.List).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.getListFragment().isVisible());
        menu.findViewWithTag(com.aldevex.views.NavigationMenuView.MenuButton.Map).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The Map button hides the list again.
        assertFalse(map.getListFragment().isVisible());

        menu.findViewWithTag(com.aldevex.views.NavigationMenuView.MenuButton.Chat).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ChatContainerActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        // the chat screen hands back another menu choice: the list
        Intent choice = new Intent().putExtra("navigationMenuButton", com.aldevex.views.NavigationMenuView.MenuButton.List);
        // Simulates the chat screen returning RESULT_OK with a "navigationMenuButton" extra; the
        // map screen acts on it by showing the list.
        shadowOf(map).receiveResult(new Intent(map, ChatContainerActivity.class), Activity.RESULT_OK, choice);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.getListFragment().isVisible());
    }

    @Test
    public void theFirstLaunchShowsTheIntroOverTheMapAndALaterOneDoesNot() throws Exception {
        MapActivity map = start();
        IntroPagerFragment intro = (IntroPagerFragment) map.getSupportFragmentManager().findFragmentByTag(IntroPagerFragment.TAG);
        TextView next = intro.getDialog().findViewById(R.id.nextButton);
        // Two Next clicks reach the last page, where the button reads "Done"; a third click
        // dismisses the intro.
        next.performClick();
        next.performClick();
        assertEquals("Done", next.getText().toString());
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(map.getSupportFragmentManager().findFragmentByTag(IntroPagerFragment.TAG));
        // A second launch within the same test keeps the stored preferences, so no intro is shown.
        assertNull(start().getSupportFragmentManager().findFragmentByTag(IntroPagerFragment.TAG));
    }
}
