/*
 * Tests the filter dialog and two picker dialogs on their own, each hosted in a plain
 * FragmentActivity whose fragment manager setUp keeps. The filter tests build default criteria
 * holding a suggested area, show FilterDialogFragment with a Target fragment as its target, and
 * wait for the applied criteria to arrive. Those criteria are then checked against the stub server
 * through the same JSON the app sends. The picker tests drive RangeSpinnerFragment and
 * OptionSelectDialogFragment directly and record what their listeners report when OK is pressed.
 */
package com.aldevex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.apis.client.ApiClient;
import com.aldevex.http.SearchParamBuilder;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.OptionItem;
import com.aldevex.search.RangeValue;
import com.aldevex.search.ServerListings;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SearchPickersTest {

    /** The saved-search list's side of the filter dialog. */
    public static class Target extends Fragment implements FilterDialogFragment.FilterListener {
        /**
         * Stays null until the dialog calls onFilterApplied. The error test relies on this to show
         * that nothing was applied.
         */
        FilterCriteria applied;

        @Override
        public void onFilterApplied(FilterCriteria filterCriteria) {
            applied = filterCriteria;
        }
    }

    private FragmentManager fm;

    @Before
    public void setUp() throws Exception {
        // Set before the activity is built, so that ApiClient requests reach the ServerListings
        // server.
        BaseApplication.setBaseUrlOverride(ServerListings.server().getBaseUrl());
        fm = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
    }

    @After
    public void tearDown() {
        BaseApplication.setBaseUrlOverride(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the condition, sleeping 20 ms and idling the main looper on each round. It fails after
     * 10000 ms as measured by SystemClock.uptimeMillis.
     */
    private static void await(BooleanSupplier done) {
        long end = SystemClock.uptimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", SystemClock.uptimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    private static List<HomeAnnotation> serverSearch(FilterCriteria criteria) throws Exception {
        JsonObject json = new JsonObject();
        SearchParamBuilder.buildJsonParams(criteria, json);
        return ServerListings.listings(ServerListings.request("/listings/search", json.toString()));
    }

    /**
     * Builds default criteria for a bounded search of the given item. The target is added with
     * commitNow, so it is attached before it becomes the dialog's target. The dialog is then shown
     * and the looper idled.
     */
    private FilterDialogFragment runFilter(MraSearchItem item, Target target) {
        FilterCriteria criteria = new FilterCriteria();
        criteria.setDefaultValues();
        criteria.setBoundedSearch(true);
        criteria.setSearchItem(item);
        fm.beginTransaction().add(target, "target").commitNow();
        FilterDialogFragment dialog = FilterDialogFragment.newInstance(criteria);
        dialog.setTargetFragment(target, 0);
        dialog.show(fm, "filter");
        idle();
        return dialog;
    }

    @Test
    public void aSuggestedAreaNarrowsTheSearchToItsShape() throws Exception {
        // A query of only whitespace gets no suggestions, while "boul" puts Boulder first as a
        // bounded area.
        assertTrue(ApiClient.getInstance().searchSuggestions(" ", null).isEmpty());
        MraSearchItem boulder = ApiClient.getInstance().searchSuggestions("boul", null).get(0);
        assertEquals(HomeOptions.SearchItem.BOUNDED_SEARCH, boulder.getType());
        assertEquals("Boulder, CO", boulder.getDisplayString());

        Target target = new Target();
        runFilter(boulder, target);
        // The dialog applies the criteria without any button press, once the area's shape has
        // loaded.
        await(() -> target.applied != null);
        assertTrue(target.applied.hasMapPolygonRegions());
        assertFalse(target.applied.getQueryItems().isEmpty());
        List<HomeAnnotation> found = serverSearch(target.applied);
        assertFalse(found.isEmpty());
        for (HomeAnnotation listing : found) {
            assertEquals("Boulder", listing.getCity());
        }
        // The unfiltered search must return more listings than the area search, which shows that
        // the shape narrows the results.
        assertTrue(serverSearch(new FilterCriteria()).size() > found.size());
    }

    @Test
    public void anAreaTheServerDoesNotKnowShowsTheError() throws Exception {
        // Builds an item from its type alone and gives it an area path the server does not know.
        MraSearchItem unknown = MraSearchItem.mraSearchItemFromType(HomeOptions.SearchItem.BOUNDED_SEARCH);
        unknown.setUrl(ServerListings.server().getBaseUrl() + "/search/area/city-atlantis");
        Target target = new Target();
        FilterDialogFragment dialog = runFilter(unknown, target);
        TextView message = dialog.getDialog().findViewById(R.id.filter_message);
        // The dialog shows this message in filter_message, and the listener is never called.
        await(() -> message.getText().toString().equals("The search could not be run."));
        assertNull(target.applied);
    }

    @Test
    public void rangePickerKeepsTheMinimumBelowTheMaximum() {
        RangeSpinnerFragment picker = new RangeSpinnerFragment();
        // Both spinners are filled from the same "Price" option list.
        picker.setMinValues(HomeOptions.getOptionList("Price"));
        picker.setMaxValues(HomeOptions.getOptionList("Price"));
        List<RangeValue> chosen = new ArrayList<>();
        picker.setListener((fragment, range) -> chosen.add(range));
        picker.show(fm, "optionFragmentDialog");
        idle();
        int max300 = picker.maxValues.indexOfValue("300000") + 1;
        int min500 = picker.minValues.indexOfValue("500000") + 1;
        // The maximum is set to 300000 first. The minimum is then set to 500000, above that
        // maximum.
        picker.maxSpinner.setSelection(max300);
        idle();
        picker.minSpinner.setSelection(min500);
        idle();
        // The picker moves the maximum to the position right after the new minimum. OK then
        // reports 500000 to 750000, so 750000 is the next price after 500000.
        assertEquals(min500 + 1, picker.maxSpinner.getSelectedItemPosition());
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(new RangeValue(500000, 750000, "$500K", "$750K"), chosen.get(0));
    }

    @Test
    public void optionPickerKeepsAnyApartAndShowsGroupsAsSections() {
        List<List<OptionItem>> chosen = new ArrayList<>();
        OptionSelectDialogFragment beds = new OptionSelectDialogFragment();
        beds.setMultiSelect(true);
        beds.setOptionList(HomeOptions.getOptionList("Bedrooms"));
        beds.setListener((fragment, items) -> chosen.add(items));
        beds.show(fm, "optionFragmentDialog");
        idle();
        ListView list = beds.listView;
        // Row 0 is the "Any" option, and it is checked while nothing else is chosen.
        assertTrue(list.isItemChecked(0)); // "Any" with nothing chosen
        list.performItemClick(list.getChildAt(2), 2, 2);
        list.performItemClick(list.getChildAt(3), 3, 3);
        // Checking rows 2 and 3 clears "Any". Clicking "Any" clears them in turn.
        assertFalse(list.isItemChecked(0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(list.isItemChecked(0) && !list.isItemChecked(2) && !list.isItemChecked(3));
        ((AlertDialog) beds.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The listener receives a list holding only the "Any" item.
        assertEquals(1, chosen.get(0).size());
        assertTrue(chosen.get(0).get(0).isAny());

        // statuses come in their groups, each under a header that can't be chosen; no choice and no "any" gives null
        OptionSelectDialogFragment statuses = new OptionSelectDialogFragment();
        statuses.setOptionList(HomeOptions.getOptionList("PropertyStatus"));
        statuses.setListener((fragment, items) -> chosen.add(items));
        statuses.show(fm, "statuses");
        idle();
        list = statuses.listView;
        // The eight rows include group headers. Position 2 is the plain string "Contingent",
        // disabled in the adapter, and position 3 is the "Pending" option.
        assertEquals(8, list.getCount());
        assertEquals("Contingent", list.getItemAtPosition(2));
        assertFalse(list.getAdapter().isEnabled(2));
        assertEquals("Pending", ((OptionItem) list.getItemAtPosition(3)).getValue());
        ((AlertDialog) statuses.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // This picker is not multi-select, and pressing OK with nothing checked reports null to
        // the listener.
        assertNull(chosen.get(1));
    }
}
