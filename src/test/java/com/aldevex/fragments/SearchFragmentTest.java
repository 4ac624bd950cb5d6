/*
 * Drives the search screen the way a user would and checks the results. The tests tap rows to open
 * picker dialogs, type into the search field, pick suggestions and press the search button. They
 * then check the criteria carried by the posted search event, and replay those criteria against
 * the stub server's listings search to confirm that only matching listings come back. setUp points
 * the app at the ServerListings server, hosts a new SearchFragment in a bare activity, marks its
 * drawer open, drains the main looper and then registers Searches on the event bus. The last test
 * instead launches the real start and map screens and compares the map's listings with a server
 * search.
 */
package com.aldevex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.IdRes;
import com.aldevex.R;
import com.aldevex.activities.BaseActivity;
import com.aldevex.activities.MapActivity;
import com.aldevex.activities.StartActivity;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.events.EventBusManager;
import com.aldevex.http.SearchParamBuilder;
import com.aldevex.models.SearchRow;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.OptionItem;
import com.aldevex.search.PropertyField;
import com.aldevex.search.ServerListings;
import com.aldevex.views.NavigationMenuView;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    /** The map screen's drawer container for the search screen. */
    public static class HostActivity extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The activity's only view is a frame carrying IdRes.search_criteria. setUp adds the
            // search fragment through this activity's fragment manager.
            FrameLayout container = new FrameLayout(this);
            container.setId(IdRes.search_criteria);
            setContentView(container);
        }
    }

    /** The map screen's side of the search events. */
    public static class Searches {
        /**
         * Collects every SearchEvent delivered while registered. runSearch clears it before each
         * click, so its size counts the events from that click alone.
         */
        final List<SearchFragment.SearchEvent> events = new ArrayList<>();

        /**
         * Called by EventBusManager for each SearchEvent once this object is registered in setUp.
         */
        public void onEvent(SearchFragment.SearchEvent event) {
            events.add(event);
        }
    }

    /** The platform geocoder, knowing one street address. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        @Implementation
        protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
            List<Address> found = new ArrayList<>();
            // The match ignores case. For example, "1701 Wynkoop St" yields one address at
            // 39.7527, -105.0001, while "Nowhere Lane" yields an empty list.
            if (name.toLowerCase(Locale.US).contains("wynkoop")) {
                Address address = new Address(Locale.US);
                address.setLatitude(39.7527);
                address.setLongitude(-105.0001);
                found.add(address);
            }
            // The listener is called even when nothing matched, so the fragment always gets an
            // answer, possibly an empty one.
            listener.onGeocode(found);
        }
    }

    /**
     * Replaced in the last test by the map screen's own fragment, so that the row helpers and
     * runSearch act on that screen.
     */
    private SearchFragment search;
    private final Searches searches = new Searches();

    @Before
    public void setUp() throws Exception {
        // Set before any activity is built, so that every request the app makes goes to the stub
        // server. tearDown clears it.
        BaseApplication.setBaseUrlOverride(ServerListings.server().getBaseUrl());
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        search = new SearchFragment();
        FragmentNavigator.showWithTransition(host.getSupportFragmentManager(), search);
        search.setDrawerOpen(true);
        idle();
        // Registered only after setup, so events holds nothing posted while the screen was being
        // built.
        EventBusManager.register(searches);
    }

    @After
    public void tearDown() {
        // Unregistering keeps this test's handler from collecting events in later tests.
        EventBusManager.unregister(searches);
        BaseApplication.setBaseUrlOverride(null);
    }

    private static void idle() {
        // Robolectric holds main-thread tasks until the looper is idled. This runs everything
        // queued so far, including posted UI work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The condition is checked before the first sleep, so a condition that is already true returns
     * at once. Otherwise each round sleeps 20 ms so background work can progress, then idles the
     * looper so its results reach the UI. The test fails with "timed out" after 10000 ms of
     * wall-clock time.
     */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** Clicks the row with this label in the section, as a user taps it. */
    private void clickRow(String section, String label) {
        // sectionIds maps a section name such as "main" or "more" to the id of that section's
        // ListView.
        ListView list = search.rootView.findViewById(search.sectionIds.get(section));
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(((SearchRow) list.getItemAtPosition(i)).getLabel())) {
                // The row's position also serves as its id. If no row has the label, the
                // AssertionError below is thrown.
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private String rowValue(String section, String label) {
        ListView list = search.rootView.findViewById(search.sectionIds.get(section));
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(((SearchRow) list.getItemAtPosition(i)).getLabel())) {
                // Reads the row_value text of child i. Child i is the row at position i only while
                // the list shows its rows from the first one.
                return ((android.widget.TextView) list.getChildAt(i).findViewById(IdRes.row_value)).getText().toString();
            }
        }
        throw new AssertionError("no row " + label);
    }

    /**
     * Builds the same JSON body the app sends, through SearchParamBuilder, and posts it to
     * /listings/search. This lets the test check criteria against server data without going
     * through the UI.
     */
    private List<HomeAnnotation> serverSearch(FilterCriteria criteria) throws Exception {
        JsonObject json = new JsonObject();
        SearchParamBuilder.buildJsonParams(criteria, json);
        return ServerListings.listings(ServerListings.request("/listings/search", json.toString()));
    }

    /**
     * Requires exactly one event per press of the search button, and returns that event's
     * criteria.
     */
    private FilterCriteria runSearch() {
        searches.events.clear();
        search.searchButton.performClick();
        idle();
        assertEquals(1, searches.events.size());
        return searches.events.get(0).getSearchCriteria();
    }

    @Test
    public void priceRangeAndPropertyTypeSelectOnlyMatchingListings() throws Exception {
        clickRow("main", "Price");
        // Each picker dialog is found under the shared tag "optionFragmentDialog".
        RangeSpinnerFragment range = (RangeSpinnerFragment) search.getFragmentManager().findFragmentByTag("optionFragmentDialog");
        // Spinner positions are one past the index in the value lists, so index k of "300000" is
        // selected as position k + 1.
        range.minSpinner.setSelection(range.minValues.indexOfValue("300000") + 1);
        range.maxSpinner.setSelection(range.maxValues.indexOfValue("500000") + 1);
        ((AlertDialog) range.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The row shows the chosen bounds abbreviated, as "$300K - $500K".
        assertEquals("$300K - $500K", rowValue("main", "Price"));

        clickRow("main", "Property Type");
        OptionSelectDialogFragment types = (OptionSelectDialogFragment) search.getFragmentManager().findFragmentByTag("optionFragmentDialog");
        ListView options = types.listView;
        // Checks only the option whose value is "Condo" and unchecks every other row before OK is
        // pressed.
        for (int i = 0; i < options.getCount(); i++) {
            options.setItemChecked(i, "Condo".equals(((OptionItem) options.getItemAtPosition(i)).getValue()));
        }
        ((AlertDialog) types.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Condo", rowValue("main", "Property Type"));

        FilterCriteria criteria = runSearch();
        List<HomeAnnotation> found = serverSearch(criteria);
        assertFalse(found.isEmpty());
        for (HomeAnnotation listing : found) {
            // Both price bounds are inclusive.
            assertTrue(listing.getPrice() >= 300000 && listing.getPrice() <= 500000);
            assertEquals("Condo", listing.getPropertyType().getValue());
        }

        // reset brings the defaults back
        ListView reset = search.rootView.findViewById(IdRes.reset_search_row);
        // The reset list holds a single row at position 0. Clicking it restores the defaults: no
        // price range, four property types, and "Any" on the price row.
        reset.performItemClick(reset.getChildAt(0), 0, 0);
        idle();
        assertNull(search.getCriteria().getRangeValue(PropertyField.PRICE));
        assertEquals(4, search.getCriteria().getOptionValues(PropertyField.PROPERTY_TYPE).size());
        assertEquals("Any", rowValue("main", "Price"));
    }

    @Test
    public void typingPartOfACityOffersItAndChoosingItSearchesInsideItsShape() throws Exception {
        // The field gets focus before any text is typed into it.
        search.searchText.requestFocus();
        idle();
        search.searchText.setText("boul");
        // Suggestions arrive asynchronously. A non-null selected item means the results for "boul"
        // have been loaded.
        await(() -> search.suggestionAdapter.getSelectedItem() != null);
        MraSearchItem first = search.suggestionAdapter.getItem(0);
        assertEquals("Boulder, CO", first.getDisplayString());
        assertEquals(HomeOptions.SearchItem.BOUNDED_SEARCH, first.getType());

        // Choosing the area loads its shape in the background. The search runs only after the
        // criteria hold polygon regions, since otherwise the search would not be bounded.
        search.suggestionList.performItemClick(search.suggestionList.getChildAt(0), 0, 0);
        await(() -> search.getCriteria().hasMapPolygonRegions());
        FilterCriteria criteria = runSearch();
        assertTrue(criteria.isBoundedSearch());
        List<HomeAnnotation> found = serverSearch(criteria);
        assertFalse(found.isEmpty());
        for (HomeAnnotation listing : found) {
            assertEquals("Boulder", listing.getCity());
        }

        // an empty query offers nothing: back to the current location and the recent choices
        search.searchText.setText("");
        idle();
        // Clearing the text leaves no selected item. The list now starts with the current-location
        // entry, followed by the earlier Boulder choice.
        assertNull(search.suggestionAdapter.getSelectedItem());
        assertEquals(HomeOptions.SearchItem.CURRENT_LOCATION, search.suggestionAdapter.getItem(0).getType());
        assertEquals("Boulder, CO", search.suggestionAdapter.getItem(1).getDisplayString());
        assertNotNull(criteria);
    }

    /**
     * Callers give the field focus first. Returns the first suggestion once the list has loaded.
     */
    private MraSearchItem suggest(String text) {
        search.searchText.setText(text);
        await(() -> search.suggestionAdapter.getSelectedItem() != null);
        return search.suggestionAdapter.getItem(0);
    }

    @Test
    @Config(shadows = StreetGeocoder.class)
    public void aTypedAddressIsGeocodedAndTheCurrentLocationIsSearched() {
        search.searchText.requestFocus();
        idle();
        // With the field empty, the first suggestion is the current location. Choosing it and then
        // searching posts an event whose search item is CURRENT_LOCATION.
        assertEquals(HomeOptions.SearchItem.CURRENT_LOCATION, search.suggestionAdapter.getItem(0).getType());
        search.suggestionList.performItemClick(search.suggestionList.getChildAt(0), 0, 0);
        idle();
        runSearch();
        assertEquals(HomeOptions.SearchItem.CURRENT_LOCATION, searches.events.get(0).getSearchItem());

        search.searchText.requestFocus();
        // A street address is offered as a CENTER_AT suggestion rather than an area.
        MraSearchItem place = suggest("1701 Wynkoop St");
        assertEquals(HomeOptions.SearchItem.CENTER_AT, place.getType());
        searches.events.clear();
        search.suggestionList.performItemClick(search.suggestionList.getChildAt(0), 0, 0);
        // Choosing the address posts a search event by itself once the geocoder answers, without a
        // press of the search button. The center matches StreetGeocoder's coordinates to within
        // 1e-6.
        await(() -> !searches.events.isEmpty());
        FilterCriteria criteria = searches.events.get(0).getSearchCriteria();
        assertEquals(39.7527, criteria.getMapCenterCoordinate().getLatitude(), 1e-6);
        assertEquals(-105.0001, criteria.getMapCenterCoordinate().getLongitude(), 1e-6);

        // a place the geocoder does not know is reported, and nothing is searched
        search.searchText.requestFocus();
        suggest("Nowhere Lane");
        searches.events.clear();
        search.suggestionList.performItemClick(search.suggestionList.getChildAt(0), 0, 0);
        // The empty geocoder answer shows an alert titled "Location not found", and no search
        // event is posted.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Location not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(searches.events.isEmpty());
    }

    /**
     * Compares listings by id as a set, so order and duplicates do not matter.
     */
    private static Set<String> ids(List<HomeAnnotation> listings) {
        return listings.stream().map(HomeAnnotation::getListingId).collect(Collectors.toSet());
    }

    @Test
    public void aDateChosenOnTheMapsSearchScreenLeavesOnlyListingsOnTheMarketAfterIt() throws Exception {
        // Robolectric only records the intent that StartActivity fires. The test builds that
        // activity class, which must be a MapActivity subclass, with the same intent.
        Intent next = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
        MapActivity map = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(MapActivity.class), next).setup().get();
        android.widget.TextView count = map.findViewById(R.id.count_label);
        PropertyRecyclerAdapter shown = (PropertyRecyclerAdapter) ((androidx.recyclerview.widget.RecyclerView) map.findViewById(R.id.propertyRecyclerView)).getAdapter();
        // The count label ends with "homes" once the map has finished its first load.
        await(() -> count.getText().toString().endsWith("homes"));

        map.findViewById(R.id.navigation_menu).findViewWithTag(NavigationMenuView.MenuButton.Search).performClick();
        idle();
        // The map's own search fragment replaces the one from setUp, so the helpers below act on
        // the map screen.
        search = FragmentNavigator.findFragment(map.getSupportFragmentManager(), SearchFragment.TAG);
        clickRow("more", "On the market after");
        DatePickerDialogFragment picker = (DatePickerDialogFragment) search.getFragmentManager().findFragmentByTag("optionFragmentDialog");
        Calendar tenDaysAgo = Calendar.getInstance();
        tenDaysAgo.add(Calendar.DATE, -10);
        // Calendar and DatePicker both number months from zero, so the fields pass straight
        // across. The chosen date is ten days before today.
        picker.datePicker.updateDate(tenDaysAgo.get(Calendar.YEAR), tenDaysAgo.get(Calendar.MONTH), tenDaysAgo.get(Calendar.DATE));
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        FilterCriteria criteria = runSearch();

        // the server search of the map's region (as with the listing file bypassed) and the map's local
        // search of the listing file find the same newer listings
        FilterCriteria remote = criteria.createCopy();
        // Only the copy gets the flag, so criteria stays exactly as the search event carried it.
        remote.setBooleanValue("mraEnableZoomLevelEnhancements", true);
        List<HomeAnnotation> found = serverSearch(remote);
        Date after = criteria.getDateValue("OnMarketDate");
        FilterCriteria anyDate = remote.createCopy();
        anyDate.setDateValue("OnMarketDate", null);
        // The same search without the date must return more listings than the dated one, which
        // shows that the date filter removes some listings. The dated result must also be
        // non-empty.
        assertTrue(!found.isEmpty() && serverSearch(anyDate).size() > found.size());
        for (HomeAnnotation listing : found) {
            // The comparison is strict, so a listing on the market exactly at the chosen date
            // would fail.
            assertTrue(listing.getExtraDate("OnMarketDate").after(after));
        }
        // Waits until the map's list shows exactly the listing ids that the server search found.
        await(() -> ids(shown.getAnnotations()).equals(ids(found)));
    }
}
