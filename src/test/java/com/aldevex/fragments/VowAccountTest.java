/*
 * Tests the sign-in flow that starts when pending listings are chosen on the search screen. Each
 * test starts its own StubServer, points the app at it, launches the start screen and the map
 * screen it opens, and waits for the first listing count. The tests then open the search screen
 * from the navigation menu and choose the Pending status, which brings up a dialog showing a login
 * container. One test logs in with a wrong password and then the right one. The other registers an
 * account and answers the terms dialog. Both finish by searching and checking that every listing
 * shown is pending.
 */
package com.aldevex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.activities.MapActivity;
import com.aldevex.activities.StartActivity;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.agent.AccountUtils;
import com.aldevex.models.SearchRow;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.OptionItem;
import com.aldevex.views.NavigationMenuView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VowAccountTest {
    /**
     * A new server for each test, stopped in tearDown. Its store is inspected to see whether an
     * account was created.
     */
    private StubServer server;
    private MapActivity map;
    private FragmentManager fm;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start(0);
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
        Intent next = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
        // Robolectric only records the intent that StartActivity fires. The map activity is built
        // from that intent's class and the intent itself.
        map = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(MapActivity.class), next).setup().get();
        fm = map.getSupportFragmentManager();
        TextView count = map.findViewById(R.id.count_label);
        // AccountScreensTest.waitFor polls until the label ends with "homes", meaning the map's
        // first load is done.
        AccountScreensTest.waitFor(() -> count.getText().toString().endsWith("homes"));
    }

    @After
    public void tearDown() {
        server.stop();
        BaseApplication.setBaseUrlOverride(null);
    }

    /** Chooses pending listings in the search screen's status row. */
    private void choosePending(SearchFragment search) {
        // Taps the Status row of the main section, which opens the status picker under the tag
        // "optionFragmentDialog".
        ListView main = search.rootView.findViewById(search.sectionIds.get("main"));
        for (int i = 0; i < main.getCount(); i++) {
            if ("Status".equals(((SearchRow) main.getItemAtPosition(i)).getLabel())) {
                main.performItemClick(main.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        OptionSelectDialogFragment statuses = (OptionSelectDialogFragment) fm.findFragmentByTag("optionFragmentDialog");
        for (int i = 0; i < statuses.listView.getCount(); i++) {
            Object item = statuses.listView.getItemAtPosition(i);
            // Group headers are plain strings rather than OptionItem, so the instanceof check
            // leaves them unchecked. Only the "Pending" option ends up checked.
            statuses.listView.setItemChecked(i, item instanceof OptionItem && "Pending".equals(((OptionItem) item).getValue()));
        }
        ((AlertDialog) statuses.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean pending(HomeAnnotation listing) {
        // Calling equals on the literal means a listing with a null status counts as not pending.
        return "Pending".equals(listing.getPropertyStatus());
    }

    /**
     * Fills both fields and taps login without waiting. Callers wait for the outcome themselves.
     */
    public static void logIn(Dialog login, String email, String password) {
        ((EditText) login.findViewById(R.id.emailField)).setText(email);
        ((EditText) login.findViewById(R.id.passwordField)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    @Test
    public void pendingListingsAskForAVowLoginWhichAWrongPasswordDoesNotPassAndTheRightOneUnlocks() throws Exception {
        map.findViewById(R.id.navigation_menu).findViewWithTag(NavigationMenuView.MenuButton.Search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SearchFragment search = FragmentNavigator.findFragment(fm, SearchFragment.TAG);
        choosePending(search);
        // Just after Pending is chosen, the criteria do not yet require the agreement. The dialog
        // that opened shows its login container.
        assertFalse(search.getCriteria().requiresVowAgreement());
        Dialog vow = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, vow.findViewById(R.id.loginContainer).getVisibility());

        // delete_button on this dialog opens the login dialog, which becomes the latest dialog.
        vow.findViewById(R.id.delete_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog login = ShadowDialog.getLatestDialog();
        logIn(login, "casey@example.com", "wrong1");
        // Waits until the latest alert is a different dialog from the login one, which is the
        // error alert. After it is dismissed, both dialogs are still open and no agreement is
        // stored.
        AccountScreensTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != login);
        assertEquals("The email and password didn't match an account.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(login.isShowing() && vow.isShowing());
        assertFalse(AccountUtils.hasVowAgreement());

        logIn(login, "casey@example.com", "vowpass1");
        // The right password closes both dialogs, stores the agreement, and makes the criteria
        // require it.
        AccountScreensTest.waitFor(() -> !login.isShowing() && !vow.isShowing());
        assertTrue(AccountUtils.hasVowAgreement());
        assertTrue(search.getCriteria().requiresVowAgreement());

        searchShowsPendingListingsOnly(search);
    }

    private void searchShowsPendingListingsOnly(SearchFragment search) throws InterruptedException {
        search.searchButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView count = map.findViewById(R.id.count_label);
        RecyclerView list = map.findViewById(R.id.propertyRecyclerView);
        // Also waits for the first shown listing to be pending, so the checks below do not run
        // against the map's earlier results.
        AccountScreensTest.waitFor(() -> count.getText().toString().endsWith("homes") && list.getAdapter().getItemCount() > 0
                && pending(((PropertyRecyclerAdapter) list.getAdapter()).getAnnotations().get(0)));
        List<HomeAnnotation> shown = ((PropertyRecyclerAdapter) list.getAdapter()).getAnnotations();
        for (HomeAnnotation listing : shown) {
            // Passes the listing's address as the failure message.
            assertTrue(listing.getAddress(), pending(listing));
        }
        assertNotNull(shown);
    }

    /** Fills the registration form's fields in their order: first and last name, email, password, its repeat. */
    public static void fillRegistration(Dialog form, String... values) {
        for (int i = 0; i < values.length; i++) {
            ((TextInputLayout) form.findViewById(i + 1)).getEditText().setText(values[i]);
        }
    }

    @Test
    public void anAccountCreatedFromTheVowDialogWithTheVowTermsAcceptedSeesPendingListings() throws Exception {
        map.findViewById(R.id.navigation_menu).findViewWithTag(NavigationMenuView.MenuButton.Search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SearchFragment search = FragmentNavigator.findFragment(fm, SearchFragment.TAG);
        choosePending(search);
        Dialog vow = ShadowDialog.getLatestDialog();
        // other_button on the dialog opens the registration form.
        vow.findViewById(R.id.other_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog form = ShadowDialog.getLatestDialog();
        fillRegistration(form, "Robin", "Hale", "robin@example.com", "robin99", "robin99");
        form.findViewById(R.id.submitButtonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog terms = ShadowDialog.getLatestDialog();
        WebView page = terms.findViewById(R.id.webView);
        // Submitting the form opens a terms dialog whose web view loaded the stub server's terms
        // page.
        assertEquals("http://127.0.0.1:8089/vow/terms", shadowOf(page).getLastLoadedUrl());
        terms.findViewById(R.id.declineButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(terms.isShowing());
        // Declining closes the terms dialog, and the server creates no account.
        assertFalse(server.getStore().accounts.containsKey("robin@example.com"));

        form.findViewById(R.id.submitButtonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Submitting again brings back the terms dialog. Accepting creates the account and stores
        // the agreement, after which the dialog closes and the criteria require the agreement.
        ShadowDialog.getLatestDialog().findViewById(R.id.acceptButton).performClick();
        AccountScreensTest.waitFor(() -> !vow.isShowing() && search.getCriteria().requiresVowAgreement());
        assertTrue(server.getStore().accounts.containsKey("robin@example.com") && AccountUtils.hasVowAgreement());
        searchShowsPendingListingsOnly(search);
    }
}
