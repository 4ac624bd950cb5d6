/*
 * Robolectric tests that open ListingDetailsActionActivity with a WidgetActionEvent in its
 * "widgetAction" extra and check what each widget does: the mortgage calculator, the lead form,
 * commute times, a PDF download and a web page. Each test starts its own StubServer, points
 * BaseApplication at it and lets HttpsURLConnection accept the stub's certificate, then reads a
 * listing from the stub's annotations endpoint. open builds and resumes the activity, then drains
 * the main looper. waitFor polls while idling the looper, because network results arrive from
 * other threads. StreetGeocoder stands in for the platform geocoder in the commute test, so
 * address lookups need no network.
 */
package com.aldevex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.search.HomeAnnotation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import stubs.server.StubServer;

/** The listing's widget actions as the details page opens them (its "widgetAction" intent). */
@RunWith(RobolectricTestRunner.class)
public class ListingDetailsActionActivityTest {
    /**
     * A new server is created before each test and stopped after it, so logged requests never
     * carry over between tests.
     */
    private StubServer server;

    /** The platform geocoder, knowing a few places in Denver: name, latitude, longitude. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        /**
         * Flat triples of name, latitude and longitude; the lookup loop steps by 3 and reads i+1
         * and i+2, so the length must stay a multiple of 3.
         */
        static final String[] PLACES = {"1600 Broadway", "39.7433", "-104.9876", "Coors Field", "39.7559", "-104.9942",
                "Washington Park", "39.7005", "-104.9706"};

        /**
         * Matches when the query, lowercased, contains a place name, also lowercased. For example,
         * "1600 Broadway, Denver" contains "1600 broadway" and yields one Address at 39.7433,
         * -104.9876. A query that matches nothing still reaches the listener, with an empty list.
         */
        @Implementation
        protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
            List<Address> found = new ArrayList<>();
            for (int i = 0; i < PLACES.length; i += 3) {
                if (name.toLowerCase(Locale.US).contains(PLACES[i].toLowerCase(Locale.US))) {
                    Address address = new Address(Locale.US);
                    address.setFeatureName(PLACES[i]);
                    address.setLatitude(Double.parseDouble(PLACES[i + 1]));
                    address.setLongitude(Double.parseDouble(PLACES[i + 2]));
                    found.add(address);
                }
            }
            // The listener runs on the calling thread before this method returns, so the app
            // receives the result synchronously.
            listener.onGeocode(found);
        }
    }

    @Before
    public void startServer() throws Exception {
        // The base URL is read back from the server, not built from a fixed port, so all later
        // requests go to this instance.
        server = new StubServer().start(0);
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
        // The web test expects an https URL to load, and the stub's own trust context lets those
        // connections succeed.
        HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.trustContext().getSocketFactory());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns the first entry of the "listings" array. An id the stub doesn't know gives an empty
     * array, and getJSONObject(0) then throws.
     */
    private HomeAnnotation listing(int id) throws Exception {
        try (InputStream in = new URL(server.getBaseUrl() + "/listings/annotations?ids=" + id).openStream()) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return new HomeAnnotation(json.getJSONArray("listings").getJSONObject(0), null);
        }
    }

    /**
     * The listing may be null, as in the second calculator of the first test. setup() runs create,
     * start and resume, and idling the looper then runs whatever those steps posted.
     */
    private static ListingDetailsActionActivity open(WidgetType type, Action action, HomeAnnotation listing) {
        WidgetActionEvent event = new WidgetActionEvent(type, action);
        event.setAnnotation(listing);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListingDetailsActionActivity.class)
                .putExtra("widgetAction", event);
        ListingDetailsActionActivity activity = Robolectric.buildActivity(ListingDetailsActionActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * At most 500 rounds of 10 ms, about five seconds. The final assert makes a timeout fail the
     * test instead of letting it carry on.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Idling after setText lets work posted by text watchers run before the test reads
     * recalculated fields.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts only visible rows, so rows that are hidden are left out. Every child must be a
     * TextView, or the cast fails.
     */
    private static List<String> shownLines(View details) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) details).getChildCount(); i++) {
            View line = ((ViewGroup) details).getChildAt(i);
            if (line.getVisibility() == View.VISIBLE) {
                lines.add(((TextView) line).getText().toString());
            }
        }
        return lines;
    }

    /**
     * Listing 1008 opens at 20% down, $73,000 of $365,000. 5% over 30 years on the $292,000 loan
     * gives about $1,567.50 in principal and interest. Taxes add $167.25 a month ($2,007/12),
     * insurance adds $121.67 (0.4% of the price over 12) and HOA dues add $180, which comes to the
     * $2,036.44 shown.
     */
    @Test
    public void theMortgageCalculatorWorksOutTheMonthlyPaymentAndKeepsTheInputs() throws Exception {
        // 1008: $365,000, taxes $2,007 a year, HOA dues $180 a month; 20% down at 5% over 30 years
        ListingDetailsActionActivity activity = open(WidgetType.MortgageCalc, null, listing(1008));
        View root = activity.findViewById(R.id.fragmentContainer);
        assertEquals("$2,036.44", text(root, R.id.monthlyPaymentText));
        assertEquals("$73,000.0", text(root, R.id.downPaymentAmountInput));

        type(root, R.id.priceInput, "400000");
        type(root, R.id.interestInput, "6");
        type(root, R.id.downPaymentPercentInput, "10");
        // 10% of $400,000 is $40,000, so the loan is $360,000. PMI is 0.5% of that over 12 months:
        // 1,800/12 = $150.
        assertEquals("$40,000.0", text(root, R.id.downPaymentAmountInput));
        // below 20% down the mortgage insurance is switched on: 0.5% of the loan a year
        assertEquals("$2,788.97", text(root, R.id.monthlyPaymentText));
        assertEquals("PMI of $150.00 a month included", text(root, R.id.pmiLabel));
        // Turning PMI off removes exactly $150, giving $2,638.97. What remains is $2,158.39
        // principal and interest at 6% over 360 months, plus $133.33 insurance, $180 dues and
        // $167.25 taxes. The detail rows round these to whole dollars.
        root.findViewById(R.id.mortgageInsuranceToggle).performClick();
        // the listing's taxes stay $2,007 a year at the new price; insurance 0.4% of the price
        assertEquals("$2,638.97", text(root, R.id.monthlyPaymentText));
        assertEquals(List.of("Principal and interest: $2,158", "Home insurance: $133", "HOA dues: $180",
                "Property taxes: $167"), shownLines(root.findViewById(R.id.detailsView)));

        // The term picker offers two terms. Item 0 is 15 years, which is 180 months at 6% on
        // $360,000: about $3,037.87 plus the same $480.58 of other costs, or $3,518.47.
        root.findViewById(R.id.loanTermValue).performClick();
        AlertDialog terms = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, terms.getListView().getCount());
        shadowOf(terms).clickOnItem(0);
        assertEquals("15 years", text(root, R.id.loanTermValue));
        assertEquals("$3,518.47", text(root, R.id.monthlyPaymentText));

        // the next calculator without a listing starts from what was entered
        View next = open(WidgetType.MortgageCalc, null, null).findViewById(R.id.fragmentContainer);
        assertEquals("$400,000", text(next, R.id.priceInput));
        assertEquals("10.0%", text(next, R.id.downPaymentPercentInput));
        assertEquals("6.000%", text(next, R.id.interestInput));
        assertEquals("15 years", text(next, R.id.loanTermValue));
    }

    /**
     * With no price, every cost derived from it becomes zero. Only the listing's $180 HOA dues
     * remain, and the down payment reads $0.0.
     */
    @Test
    public void anEmptyPriceLeavesOnlyTheDues() throws Exception {
        View root = open(WidgetType.MortgageCalc, null, listing(1008)).findViewById(R.id.fragmentContainer);
        type(root, R.id.priceInput, "");
        assertEquals("$180.00", text(root, R.id.monthlyPaymentText));
        assertEquals("$0.0", text(root, R.id.downPaymentAmountInput));
        assertEquals(List.of("Principal and interest: $0", "Home insurance: $0", "HOA dues: $180",
                "Property taxes: $0"), shownLines(root.findViewById(R.id.detailsView)));
    }

    /**
     * An Actions widget whose action has no URL shows a form. Its first two children are the name
     * and email fields, and its last child submits.
     */
    @Test
    public void theLeadFormReachesTheServerAndItsAnswerClosesTheScreen() throws Exception {
        ListingDetailsActionActivity activity = open(WidgetType.Actions, new Action(7, "Get pre-approved", null), listing(1001));
        ViewGroup form = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.contentLayout)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("Pat Lee");
        ((EditText) form.getChildAt(1)).setText("pat@example.com");
        form.getChildAt(form.getChildCount() - 1).performClick();
        // Waits for both the request logged by the server and the dialog that shows the server's
        // answer.
        waitFor(() -> server.getStore().logged("mortgageRequests").size() == 1
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        JSONObject request = new JSONObject(server.getStore().logged("mortgageRequests").get(0).toString());
        // "4820137" is the id the stub gives listing 1001; the share test sees the same id in its
        // link.
        assertEquals("4820137", request.getString("listing"));
        assertEquals("pat@example.com", request.getString("email"));
        AlertDialog answer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Request sent", shadowOf(answer).getTitle().toString());
        // Confirming the answer dialog finishes the whole screen, not just the dialog.
        answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = StreetGeocoder.class)
    public void anAddedCommutePlaceIsListedWithItsTravelTimesFromTheListing() throws Exception {
        // The empty-state view shows until a place has been added.
        ListingDetailsActionActivity activity = open(WidgetType.CommuteTime, null, listing(1001));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.commute_empty).getVisibility());
        activity.findViewById(R.id.add_commute_button).performClick();
        ((EditText) activity.findViewById(R.id.commute_name)).setText("Work");
        ((EditText) activity.findViewById(R.id.commute_address)).setText("1600 Broadway, Denver");
        // The address is resolved by StreetGeocoder to 1600 Broadway's coordinates, which the test
        // uses as the "to" point below.
        activity.findViewById(R.id.find_location_button).performClick();

        RecyclerView list = activity.findViewById(R.id.commute_times_list);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.commute_list_container).getVisibility());
        JSONObject times;
        // The expected times come from the stub itself, using the same from and to points the app
        // asks for, so the test never hard-codes minutes.
        try (InputStream in = new URL(server.getBaseUrl() + "/commute/times?from=39.705342,-105.022681&to=39.7433,-104.9876").openStream()) {
            times = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String expected = "1600 Broadway\nDrive " + times.getInt("driving") + " min · Transit " + times.getInt("transit")
                + " min · Walk " + times.getInt("walking") + " min";
        // Robolectric doesn't lay out the list by itself, so the test measures and lays it out on
        // each poll; without that, getChildAt(0) stays null.
        waitFor(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 1000);
            View row = list.getChildAt(0);
            return row != null && expected.equals(text(row, R.id.commute_item_details));
        });
        assertEquals("Work", text(list.getChildAt(0), R.id.commute_item_name));

        // Removing the only place empties the adapter and brings back the add-place container.
        list.getChildAt(0).findViewById(R.id.commute_item_remove).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_commute_container).getVisibility());
    }

    @Test
    public void aPdfActionIsDownloadedWithProgressAndShowsItsPages() throws Exception {
        HomeAnnotation listing = listing(1001);
        String url = server.getBaseUrl() + "/listings/" + listing.getPropertyUid() + "/disclosure.pdf";
        // An action whose URL points to a PDF is downloaded; the action's label becomes the screen
        // title.
        ListingDetailsActionActivity activity = open(WidgetType.Actions, new Action(4, "Seller's disclosure", url), listing);
        assertEquals("Seller's disclosure", activity.getTitle().toString());
        // The loading view hides once the download completes; its text is left at the final
        // percentage.
        waitFor(() -> activity.findViewById(R.id.loadingView).getVisibility() == View.GONE);
        assertEquals("Loaded 100%", text(activity.findViewById(R.id.fragmentContainer), R.id.loadingText));
        assertEquals("Page 1 of 1", text(activity.findViewById(R.id.fragmentContainer), R.id.pageIndicator));
    }

    @Test
    public void aWebPageOfTheAppsServerOpensInTheAppAndItsPhoneLinkOpensTheDialer() throws Exception {
        HomeAnnotation listing = listing(1001);
        String url = server.getBaseUrl() + "/listings/" + listing.getPropertyUid() + "/tour";
        // An action URL on the app's own server opens in the activity's WebView, and the http URL
        // built from the stub is loaded as https.
        ListingDetailsActionActivity activity = open(WidgetType.Actions, new Action(3, "Virtual tour", url), listing);
        WebView web = activity.findViewById(R.id.web_view);
        assertEquals(url.replace("http://", "https://"), shadowOf(web).getLastLoadedUrl());

        // Returning true means the WebView doesn't load the tel: link. Instead it starts the
        // dialer with only the digits, 3035550123.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:303-555-0123"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:3035550123"), dial.getData());

        // a page elsewhere opens in a custom tab instead
        ListingDetailsActionActivity other = open(WidgetType.Actions, new Action(3, "Lender", "https://lender.example.com/"), listing);
        Intent tab = shadowOf(other).getNextStartedActivity();
        assertEquals(Uri.parse("https://lender.example.com/"), tab.getData());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertTrue(other.isFinishing());
        assertFalse(activity.isFinishing());
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
    }
}
