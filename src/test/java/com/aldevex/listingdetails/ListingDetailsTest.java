/*
 * Exercises loading a listing's details from the stub server, parsing them into tabs, restoring
 * them from a Parcel, and showing one tab's widgets in a fragment. It also covers the request-info
 * form, which posts a showing request and a calendar event. Each test starts a fresh StubServer,
 * points the app's base URL at it and registers this instance on the event bus. The onEvent
 * methods record each received event in arrival order, so tests read posted by index. Async work
 * is awaited by idling the main looper in a polling loop until a condition holds.
 */
package com.aldevex.listingdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.events.CalendarEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.fragments.ListingDetailsTabFragment;
import com.aldevex.listingdetails.events.OpenHouseDateEvent;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.ListingDetails;
import com.aldevex.listingdetails.tasks.PropertyLoadTask;
import com.aldevex.listingdetails.views.RequestInfoView;
import com.aldevex.search.HomeAnnotation;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ListingDetailsTest {
    /**
     * Started in startServer and stopped in stopServer around each test.
     */
    private StubServer server;
    /**
     * Receives either the JSON or the exception from each PropertyLoadTask callback; a test clears
     * it before a second load so that index 0 is the new result.
     */
    private final List<Object> loaded = new ArrayList<>();
    /**
     * Events in the order the bus delivered them to the onEvent methods.
     */
    private final List<Object> posted = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port; the override is set before any code builds a
        // URL from the base.
        server = new StubServer().start(0);
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
        EventBusManager.register(this);
    }

    @After
    public void stopServer() {
        // Unregisters before stopping the server so this instance stops collecting events once its
        // test ends.
        EventBusManager.unregister(this);
        server.stop();
    }

    public void onEvent(OpenHouseDateEvent event) {
        posted.add(event);
    }

    public void onEvent(WidgetActionEvent event) {
        posted.add(event);
    }

    public void onEvent(CalendarEvent event) {
        posted.add(event);
    }

    /** The listing as the map screen has it: the server's JSON read by HomeAnnotation. */
    static HomeAnnotation listing(StubServer server, int id) throws Exception {
        // Fetches the annotations endpoint for one id and builds the HomeAnnotation from the first
        // listing in the answer; try-with-resources closes the stream.
        try (InputStream in = new URL(server.getBaseUrl() + "/listings/annotations?ids=" + id).openStream()) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return new HomeAnnotation(json.getJSONArray("listings").getJSONObject(0), null);
        }
    }

    /**
     * Polls up to 500 times, idling the main looper and then sleeping 10 ms each round, about five
     * seconds in all; the final assert fails the test if the condition still does not hold.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs the load task on the URL and returns once either callback has added its result to
     * loaded.
     */
    private void load(HomeAnnotation annotation, String url) throws InterruptedException {
        new PropertyLoadTask(annotation, new PropertyLoadTask.Callback() {
            @Override
            public void onLoaded(JsonElement json) {
                loaded.add(json);
            }

            @Override
            public void onError(Exception e) {
                loaded.add(e);
            }
        }).execute(url);
        waitFor(() -> !loaded.isEmpty());
    }

    /**
     * Reads the text of each child of a widget view; every child is cast to TextView.
     */
    private static List<String> lines(View widget) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) widget).getChildCount(); i++) {
            lines.add(((TextView) ((ViewGroup) widget).getChildAt(i)).getText().toString());
        }
        return lines;
    }

    @Test
    public void aListingsDetailsLoadIntoTabsWhosePagesShowTheWidgets() throws Exception {
        HomeAnnotation annotation = listing(server, 1001);
        load(annotation, annotation.getDetailsJsonUrl());
        // The cast assumes onLoaded ran rather than onError.
        ListingDetails details = ListingDetailsParser.parse((JsonElement) loaded.get(0), annotation);
        assertEquals("9364 Ash St", details.getHeader().getTitle());
        assertEquals("$744,000", details.getHeader().getPrice());

        // kept across recreation as the details screen keeps it
        Parcel parcel = Parcel.obtain();
        details.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ListingDetails restored = ListingDetails.CREATOR.createFromParcel(parcel);
        assertEquals(3, restored.getTabs().size());
        assertEquals("Features", restored.getTabs().get(1).getTitle());

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its views can be found right after.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ListingDetailsTabFragment.newInstance(restored.getTabs().get(0))).commitNow();
        LinearLayout widgets = activity.findViewById(R.id.listing_details_widgets);
        // summary, remarks, open houses, mortgage calculator, commute times, each with its divider
        assertEquals(10, widgets.getChildCount());
        assertTrue(lines(widgets.getChildAt(0)).contains("Price: $744,000"));
        // The open house widget is child 4, and its third line shows the second open house date.
        assertEquals(annotation.getOpenHouseDates().get(1), lines(widgets.getChildAt(4)).get(2));

        ((ViewGroup) widgets.getChildAt(4)).getChildAt(2).performClick();
        ((ViewGroup) widgets.getChildAt(6)).getChildAt(1).performClick();
        // The date-line click posts its index 1 first, then the mortgage calculator's click posts
        // a WidgetActionEvent.
        assertEquals(1, ((OpenHouseDateEvent) posted.get(0)).getSelectedIndex());
        assertEquals(WidgetType.MortgageCalc, ((WidgetActionEvent) posted.get(1)).getWidgetType());

        ((ListingDetailsTabFragment) activity.getSupportFragmentManager().getFragments().get(0)).attachCommuteTime(WidgetType.CommuteTime);
        assertNotNull(activity.findViewById(R.id.commute_time));
    }

    @Test
    public void theMoreTabsActionsOpenTheirPagesAndAFailedLoadIsReported() throws Exception {
        HomeAnnotation annotation = listing(server, 1001);
        load(annotation, annotation.getDetailsJsonUrl());
        ListingDetails details = ListingDetailsParser.parse((JsonElement) loaded.get(0), annotation);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ListingDetailsTabFragment.newInstance(details.getTabs().get(2))).commitNow();
        // Third child of the widgets on the third tab, whose own third child is the PDF action.
        ViewGroup actions = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.listing_details_widgets)).getChildAt(2);
        actions.getChildAt(2).performClick();
        WidgetActionEvent pdf = (WidgetActionEvent) posted.get(0);
        assertEquals(4, pdf.getAction().getType());
        // The action's URL is the details URL with /details replaced by /disclosure.pdf.
        assertEquals(annotation.getDetailsJsonUrl().replace("/details", "/disclosure.pdf"), pdf.getUrl());

        loaded.clear();
        // A path for an unknown listing makes the task call onError, so an Exception is recorded.
        load(annotation, server.getBaseUrl() + "/listings/nosuchlisting/details");
        assertTrue(loaded.get(0) instanceof Exception);
    }

    @Test
    public void aShowingRequestForAnOpenHouseReachesTheServerAndTheCalendar() throws Exception {
        HomeAnnotation annotation = listing(server, 1001);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The form starts with open house date index 1 selected, as the next assertion checks.
        RequestInfoView form = new RequestInfoView(activity, annotation, true, false, true, 1, false);
        activity.setContentView(form);
        assertEquals(1, form.getSelectedDateIndex());

        // title, dates, name, email, phone, message, calendar, send
        ((TextView) form.getChildAt(4)).setText("555-0100");
        // Clicking send goes out asynchronously, so the test waits until the server's showings log
        // holds one entry.
        form.getChildAt(7).performClick();
        waitFor(() -> server.getStore().logged("showings").size() == 1);
        JsonObject sent = server.getStore().logged("showings").get(0).getAsJsonObject();
        assertEquals("555-0100", sent.get("phone").getAsString());
        assertEquals(annotation.getOpenHouseDates().get(1), sent.get("date").getAsString());
        // The listing field carries the listing's MLS number.
        assertEquals("4820137", sent.get("listing").getAsString());
        assertEquals(activity.getString(R.string.listing_request_sent), ShadowToast.getTextOfLatestToast());

        // The calendar child posts a CalendarEvent whose start formats to the selected open house
        // date and whose end comes after the start.
        form.getChildAt(6).performClick();
        CalendarEvent open = (CalendarEvent) posted.get(0);
        assertEquals(annotation.getOpenHouseDates().get(1), new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(open.getStartDate()));
        assertTrue(open.getEndDate().after(open.getStartDate()));
    }
}
