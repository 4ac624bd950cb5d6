/*
 * Robolectric tests for ListingDetailsActivity opened with a HomeAnnotation in its
 * "com.aldevex.ANNOTATION" extra, run against a StubServer that each test starts. They cover the
 * header and three tabs loaded from the server, retry after a failed load, and commute places
 * added on ListingDetailsActionActivity and shown on the details screen through its activity
 * result. They also cover sharing, a showing request from an open-house date, the photo grid and
 * viewer, and favourite and hide with and without an account. Most checks wait on background loads
 * with waitFor, and account state is read straight from the stub's store.
 */
package com.aldevex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.auth.AuthUtils;
import com.aldevex.commute.CommuteTimeManager;
import com.aldevex.fragments.PhotoViewerFragment;
import com.aldevex.fragments.VowAccountTest;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.session.DeviceInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/**
 * Unlike the action-screen tests, these install no HTTPS socket factory.
 */
@RunWith(RobolectricTestRunner.class)
public class ListingDetailsActivityTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start(0);
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
    }

    /**
     * DeviceInfo and the CommuteTimeManager singleton keep their state between tests, so both are
     * cleared here. Otherwise a login or a commute place from one test would show up in the next.
     */
    @After
    public void stopServer() {
        DeviceInfo.clear();
        CommuteTimeManager.getInstance().getCommuteTimes().clear();
        server.stop();
    }

    /** The listing as the map screen has it: the server's search JSON read by HomeAnnotation. */
    private HomeAnnotation listing(int id) throws Exception {
        try (InputStream in = new URL(server.getBaseUrl() + "/listings/annotations?ids=" + id).openStream()) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return new HomeAnnotation(json.getJSONArray("listings").getJSONObject(0), null);
        }
    }

    /**
     * The same extra key is read back by annotation() below.
     */
    private static Intent intentFor(HomeAnnotation annotation) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListingDetailsActivity.class);
        intent.putExtra("com.aldevex.ANNOTATION", annotation);
        return intent;
    }

    /** Runs the main looper until the condition holds (background loads finish on other threads). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms each, about five seconds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The pager has no adapter until the details load, so 0 also means "not loaded yet".
     */
    private static int tabCount(ListingDetailsActivity activity) {
        ViewPager pager = activity.findViewById(R.id.listing_details_pager);
        return pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    private static String text(ListingDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void openingAListingShowsItsHeaderAndTabsFromTheServer() throws Exception {
        ListingDetailsActivity activity = Robolectric.buildActivity(ListingDetailsActivity.class, intentFor(listing(1001))).setup().get();
        // Three tabs mean the details request to the stub has finished; the header is only checked
        // after that.
        waitFor(() -> tabCount(activity) == 3);

        assertEquals("9364 Ash St", text(activity, R.id.header_address));
        assertEquals("$744,000", text(activity, R.id.header_price));
        assertEquals("12 photos", text(activity, R.id.listing_details_photo_count));
        Spanned title = (Spanned) ((TextView) activity.findViewById(R.id.listing_details_header_title_count)).getText();
        assertEquals("House Active", title.toString());
        // Only the status word "Active" is bold, so the first StyleSpan found must start and end
        // exactly around it.
        StyleSpan bold = title.getSpans(0, title.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("Active", title.subSequence(title.getSpanStart(bold), title.getSpanEnd(bold)).toString());
        ViewPager pager = activity.findViewById(R.id.listing_details_pager);
        assertEquals("OVERVIEW", pager.getAdapter().getPageTitle(0));
        assertEquals("MORE", pager.getAdapter().getPageTitle(2));
    }

    /**
     * The server is stopped but its port is kept. BaseApplication still points at that address, so
     * a server restarted on the same port is the one the retry reaches.
     */
    @Test
    public void aDetailsLoadThatFailsOffersRetryAndRetryLoadsIt() throws Exception {
        HomeAnnotation annotation = listing(1001);
        int port = server.getPort();
        server.stop();
        ListingDetailsActivity activity = Robolectric.buildActivity(ListingDetailsActivity.class, intentFor(annotation)).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // No tabs appear while the load has failed.
        assertEquals(0, tabCount(activity));

        server = new StubServer().start(port);
        // The dialog's positive button starts the load again, and three tabs then appear.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> tabCount(activity) == 3);
    }

    /** The server's travel times from listing 1001 to a place, as the commute screen words them. */
    private String times(String to) throws Exception {
        try (InputStream in = new URL(server.getBaseUrl() + "/commute/times?from=39.705342,-105.022681&to=" + to).openStream()) {
            JSONObject t = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Uses the same wording and middle dots as a commute row, so it can be compared with
            // the details screen's commute line.
            return "Drive " + t.getInt("driving") + " min · Transit " + t.getInt("transit") + " min · Walk " + t.getInt("walking") + " min";
        }
    }

    @Test
    @Config(shadows = ListingDetailsActionActivityTest.StreetGeocoder.class)
    public void placesAddedOnTheCommuteScreenShowTheirTimesOnTheCommuteLine() throws Exception {
        ListingDetailsActivity activity = Robolectric.buildActivity(ListingDetailsActivity.class, intentFor(listing(1001))).setup().get();
        waitFor(() -> tabCount(activity) == 3);
        TextView line = activity.findViewById(R.id.commute_time);
        assertEquals("See commute times", line.getText().toString());
        line.performClick();
        // The commute screen is opened for a result, and the test builds it from that same intent.
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        ListingDetailsActionActivity commute = Robolectric.buildActivity(ListingDetailsActionActivity.class, opened).setup().get();
        String[] places = {"Ballgame", "Coors Field, Denver", "Jogging", "Washington Park, Denver"};
        for (int i = 0; i < places.length; i += 2) {
            commute.findViewById(R.id.add_commute_button).performClick();
            ((TextView) commute.findViewById(R.id.commute_name)).setText(places[i]);
            ((TextView) commute.findViewById(R.id.commute_address)).setText(places[i + 1]);
            commute.findViewById(R.id.find_location_button).performClick();
            // After place i/2 + 1 the list must hold that many rows: 1 after "Ballgame" (i = 0)
            // and 2 after "Jogging" (i = 2).
            int added = i / 2 + 1;
            waitFor(() -> ((RecyclerView) commute.findViewById(R.id.commute_times_list)).getAdapter().getItemCount() == added);
        }
        commute.findViewById(R.id.done_button).performClick();
        assertTrue(commute.isFinishing());

        // Robolectric doesn't pass the result back on its own, so the test hands the commute
        // screen's result code and intent to the details screen.
        shadowOf(activity).receiveResult(opened, shadowOf(commute).getResultCode(), shadowOf(commute).getResultIntent());
        // Each place becomes "name: times", in the order added and joined by newlines.
        String expected = "Ballgame: " + times("39.7559,-104.9942") + "\nJogging: " + times("39.7005,-104.9706");
        waitFor(() -> expected.equals(line.getText().toString()));
    }

    @Test
    public void shareSendsTheListingsLink() throws Exception {
        HomeAnnotation annotation = listing(1001);
        ListingDetailsActivity activity = Robolectric.buildActivity(ListingDetailsActivity.class, intentFor(annotation)).setup().get();
        // Sharing doesn't wait for the details to load; the annotation alone supplies the link and
        // address.
        activity.findViewById(R.id.share_button).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The HTML text only has to contain the share link built from the stub's base URL and
        // listing id 4820137.
        assertTrue(send.getStringExtra(Intent.EXTRA_HTML_TEXT).contains(server.getBaseUrl() + "/listings/4820137/share"));
        assertEquals("A home for you: 9364 Ash St", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void anOpenHouseDateOpensTheShowingRequestWhichReachesTheServerAndTheCalendar() throws Exception {
        ListingDetailsActivity activity = Robolectric.buildActivity(ListingDetailsActivity.class, intentFor(listing(1001))).setup().get();
        waitFor(() -> tabCount(activity) == 3);
        ViewGroup widgets = activity.findViewById(R.id.listing_details_widgets);
        // Child 2 of the open-houses widget is the second date, so the request form is expected to
        // offer that date.
        View openHouses = widgets.getChildAt(4); // summary, divider, remarks, divider, open houses
        ((ViewGroup) openHouses).getChildAt(2).performClick(); // the second date
        waitFor(() -> activity.findViewById(R.id.request_info_layout_container) != null);

        ViewGroup form = activity.findViewById(R.id.request_info_layout_container);
        // title, dates, name, email, phone, message, calendar, send
        ((TextView) form.getChildAt(2)).setText("Pat Buyer");
        ((TextView) form.getChildAt(3)).setText("pat@example.com");
        // The calendar button starts an insert intent whose description includes the listing id,
        // and it runs before anything is sent.
        form.getChildAt(6).performClick();
        Intent calendar = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertTrue(calendar.getStringExtra(CalendarContract.Events.DESCRIPTION).contains("4820137"));

        form.getChildAt(7).performClick();
        waitFor(() -> server.getStore().logged("showings").size() == 1);
        JsonArray showings = server.getStore().logged("showings");
        assertEquals("pat@example.com", showings.get(0).getAsJsonObject().get("email").getAsString());
        // The date the server logs must be the annotation's second open-house date, the one that
        // was tapped.
        assertEquals(annotation(activity).getOpenHouseDates().get(1), showings.get(0).getAsJsonObject().get("date").getAsString());
    }

    private static HomeAnnotation annotation(ListingDetailsActivity activity) {
        // Reads back the annotation the activity was started with.
        return activity.getIntent().getParcelableExtra("com.aldevex.ANNOTATION");
    }

    @Test
    public void thePhotoCountOpensThePhotoGridWhoseCellsOpenTheViewer() throws Exception {
        ListingDetailsActivity activity = Robolectric.buildActivity(ListingDetailsActivity.class, intentFor(listing(1001))).setup().get();
        activity.findViewById(R.id.listing_details_photo_count).performClick();
        Intent photos = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListingDetailsPhotosActivity.class.getName(), photos.getComponent().getClassName());

        ListingDetailsPhotosActivity grid = Robolectric.buildActivity(ListingDetailsPhotosActivity.class, photos).setup().get();
        RecyclerView recycler = grid.findViewById(R.id.photoGrid);
        assertEquals(12, recycler.getAdapter().getItemCount());
        // Cell position 2 opens the viewer at index 2; the counter shows it one-based, as "3/12".
        recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        PhotoViewerFragment viewer = (PhotoViewerFragment) grid.getSupportFragmentManager().findFragmentByTag(PhotoViewerFragment.TAG);
        assertNotNull(viewer);
        assertEquals(2, viewer.getCurrentPosition());
        assertEquals("3/12", ((TextView) grid.findViewById(R.id.photoCounter)).getText().toString());
    }

    @Test
    public void favouriteThenUnfavouriteAndHideReachTheAccountOnTheServer() throws Exception {
        // Logging in first means the buttons act on this account without the login prompt of the
        // next two tests.
        AuthUtils.getInstance().login("pat@example.com", "secret1");
        ListingDetailsActivity activity = Robolectric.buildActivity(ListingDetailsActivity.class, intentFor(listing(1001))).setup().get();
        View favorite = activity.findViewById(R.id.favorite_button);
        favorite.performClick();
        // Each click flips the button's selected state and the server's list, so the test waits
        // for the server before checking the button.
        waitFor(() -> list("pat@example.com", "favorites").contains("4820137"));
        assertTrue(favorite.isSelected());
        favorite.performClick();
        waitFor(() -> !list("pat@example.com", "favorites").contains("4820137"));
        assertFalse(favorite.isSelected());

        View hide = activity.findViewById(R.id.hide_button);
        hide.performClick();
        waitFor(() -> list("pat@example.com", "hidden").contains("4820137"));
        assertTrue(hide.isSelected());
        // Having changed a favourite or hidden state, the activity finishes with RESULT_OK.
        activity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aFavouriteWithoutAnAccountAsksForALoginThenReachesTheAccount() throws Exception {
        ListingDetailsActivity activity = Robolectric.buildActivity(ListingDetailsActivity.class, intentFor(listing(1001))).setup().get();
        activity.findViewById(R.id.favorite_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no account, a dialog appears first. Its delete_button leads to a login dialog,
        // which VowAccountTest fills in.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        VowAccountTest.logIn(ShadowDialog.getLatestDialog(), "pat@example.com", "secret1");
        waitFor(() -> list("pat@example.com", "favorites").contains("4820137"));
        assertTrue(activity.findViewById(R.id.favorite_button).isSelected());
        activity.finish();
    }

    @Test
    public void aFavouriteWithoutAnAccountCreatesOneWhichIsLoggedInAndHoldsTheFavourite() throws Exception {
        ListingDetailsActivity activity = Robolectric.buildActivity(ListingDetailsActivity.class, intentFor(listing(1001))).setup().get();
        activity.findViewById(R.id.favorite_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // other_button on the same dialog leads to registration instead.
        ShadowDialog.getLatestDialog().findViewById(R.id.other_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog form = ShadowDialog.getLatestDialog();
        VowAccountTest.fillRegistration(form, "Robin", "Hale", "robin@example.com", "robin99", "robin98");
        form.findViewById(R.id.submitButtonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Mismatched passwords are rejected before anything is sent, and the form stays open to be
        // filled again.
        assertEquals("The passwords don't match.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        VowAccountTest.fillRegistration(form, "Robin", "Hale", "robin@example.com", "robin99", "robin99");
        form.findViewById(R.id.submitButtonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the last dialog creates the account, logs it in and saves the pending
        // favourite.
        ShadowDialog.getLatestDialog().findViewById(R.id.acceptButton).performClick();
        waitFor(() -> list("robin@example.com", "favorites").contains("4820137"));
        assertTrue(DeviceInfo.hasAccount() && DeviceInfo.hasSession());
        assertTrue(activity.findViewById(R.id.favorite_button).isSelected());
        activity.finish();
    }

    /** An account's favorites or hidden listings on the server, read under the lock the server writes them with. */
    private String list(String email, String name) {
        JsonObject account = server.getStore().accounts.get(email);
        // An account that doesn't exist yet reads as "", so the polls in the registration tests
        // simply keep waiting until it does.
        if (account == null) {
            return "";
        }
        synchronized (account) {
            // String.valueOf gives the list's JSON text, and contains then finds the listing id as
            // a substring of that text.
            return String.valueOf(account.get(name));
        }
    }
}
