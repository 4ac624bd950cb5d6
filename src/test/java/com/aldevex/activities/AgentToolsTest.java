/*
 * Drives the agent's contact and cart screens in Robolectric against a stub server, reached
 * through the map screen's contact menu. Each test starts its own server, points the app at it,
 * logs in as an agent and opens the map. Teardown unregisters the map from the event bus, clears
 * DeviceInfo, stops the server and resets the base URL. Most helpers act on one thing: top() idles
 * the main looper and resolves the last back-stack entry to a fragment, and view, type, list and
 * container all work on that fragment's view. Assertions read both the screens and the server's
 * stored account JSON, so every save is checked where it lands.
 */
package com.aldevex.activities;

import static com.aldevex.activities.MapActivityTest.listed;
import static com.aldevex.activities.MapActivityTest.waitForResults;
import static com.aldevex.activities.MapActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.auth.AuthUtils;
import com.aldevex.events.EventBusManager;
import com.aldevex.fragments.ContactDetailFragment;
import com.aldevex.fragments.ContactEditFragment;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.MlsCartsFragment;
import com.aldevex.fragments.MlsContactsFragment;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.session.DeviceInfo;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

/** The agent's contacts and carts, opened from the map screen's contact menu after an agent's login. */
@RunWith(RobolectricTestRunner.class)
public class AgentToolsTest {
    /**
     * Each test gets its own server; its in-memory store is read directly to see what the app's
     * saves and deletes did.
     */
    private StubServer server;
    /**
     * The map screen every test starts from; its fragment manager holds the back stack that top()
     * reads.
     */
    private MapActivity map;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start(0);
        // Set before login and before the map starts, so both of them send their requests to the
        // stub server.
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
        AuthUtils.getInstance().login("alex@example.com", "agent123");
        // Started after login, so the map is built with the agent session already in place.
        map = MapActivityTest.start();
    }

    @After
    public void tearDown() {
        // the map screen stays registered on the app's bus otherwise, and would take the next test's events
        EventBusManager.unregister(map);
        DeviceInfo.clear();
        server.stop();
        // The override is static on BaseApplication, so it must be reset here or later tests would
        // keep calling a stopped server.
        BaseApplication.setBaseUrlOverride(null);
    }

    /** Picks one of the agent tools in the contact menu. */
    private void open(int option) {
        // Clicking the menu shows a list dialog; in these tests option 0 opens the contacts and
        // option 1 the carts.
        map.findViewById(R.id.contact_menu).performClick();
        // The latest alert dialog is the menu only if nothing else was shown in between, so this
        // must follow the click directly.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    /** The screen shown last over the map (the top of the back stack), wherever its container is. */
    private Fragment top() {
        // Idling first runs pending fragment transactions and posted work, so the stack reflects
        // the latest click.
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fm = map.getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        // The lookup relies on each screen being pushed with the same string as its tag and its
        // back-stack name; an empty stack, meaning the map alone, gives null, which the cart tests
        // wait for.
        return count == 0 ? null : fm.findFragmentByTag(fm.getBackStackEntryAt(count - 1).getName());
    }

    private int container() {
        // The id of the view that holds the top screen's root, which tells the tablet containers
        // apart; with nothing on the stack top() is null and this throws.
        return ((View) top().getView().getParent()).getId();
    }

    private View view(int id) {
        // Searches only the top screen's views, so an id that exists only in a screen further down
        // is not found.
        return top().getView().findViewById(id);
    }

    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /**
     * Rows load from the server after the screen shows, so the list is returned only once its
     * adapter reports exactly rows items; the call therefore doubles as a check on the count.
     */
    private ListView list(int rows) throws InterruptedException {
        ListView list = (ListView) view(android.R.id.list);
        waitUntil(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's view is built from the adapter rather than read from laid-out children,
            // so rows count even when nothing has been laid out; every row needs a text1 TextView.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    private static void clickRow(ListView list, int position) {
        // Goes through the list's item click listener as a tap would, without the row having to be
        // laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private JsonObject serverContact(String firstName) {
        // Reads the account's contacts straight from the server's store, so the assertions see
        // what the app sent rather than what it shows.
        for (JsonElement c : server.getStore().accounts.get("alex@example.com").getAsJsonArray("contacts")) {
            if (c.getAsJsonObject().get("firstName").getAsString().equals(firstName)) {
                return c.getAsJsonObject();
            }
        }
        // Null means no contact with that first name is stored, which the delete step asserts;
        // when several match, the first one wins.
        return null;
    }

    private List<String> listedUids() {
        List<String> uids = new ArrayList<>();
        for (HomeAnnotation listing : listed(map)) {
            uids.add(listing.getPropertyUid());
        }
        // A null comparator sorts by natural string order, so the comparison does not depend on
        // the order in which the map lists them.
        uids.sort(null);
        return uids;
    }

    @Test
    public void anAgentSeesAddsEditsAndDeletesContacts() throws Exception {
        // Confirms the menu is in its agent form before any of the tools are used.
        assertEquals("Agent tools", ((TextView) map.findViewById(R.id.contact_menu)).getText().toString());
        // the screen is built while the rules known say no editing (the server holds its answer); its own load brings those allowing it
        JsonObject alex = server.getStore().accounts.get("alex@example.com");
        // Edits the stored account JSON in place, which is what the server answers from.
        alex.getAsJsonObject("contactRules").addProperty("canEdit", false);
        com.aldevex.apis.ApiManager.getInstance().fetchContacts();
        // Turned back on before the screen's own fetch, since that fetch is the one that must
        // allow editing.
        alex.getAsJsonObject("contactRules").addProperty("canEdit", true);
        // Holding the account object's lock is what keeps the server's answer back until the
        // screen is open; the lock is released before the rows are awaited.
        synchronized (alex) {
            open(0);
            // top() idles the looper inside the lock, so the screen is built while the reply is
            // still held.
            top();
        }
        assertEquals(List.of("Morgan Baker", "Jamie Ortiz"), rows(list(2)));
        // Visible only because the screen's own load brought canEdit true.
        assertEquals(View.VISIBLE, view(R.id.addButton).getVisibility());
        view(R.id.addButton).performClick();
        assertTrue(top() instanceof ContactEditFragment);
        assertEquals("Add contact", ((TextView) view(R.id.editContactTitle)).getText().toString());
        type(R.id.firstNameInput, "Riley");
        type(R.id.lastNameInput, "Chen");
        type(R.id.emailInput, "riley.chen@example.com");
        type(R.id.cellPhoneInput, "303-555-0177");
        view(R.id.saveContactButton).performClick();
        // The save goes to the server before the detail screen replaces the editor, so this wait
        // covers the whole round trip.
        waitUntil(() -> top() instanceof ContactDetailFragment);
        // Typed with dashes and stored as digits only: 303-555-0177 is saved as 3035550177 and
        // shown back as (303) 555-0177.
        assertEquals("3035550177", serverContact("Riley").get("cellPhone").getAsString());
        assertEquals("Riley Chen", ((TextView) view(R.id.contactName)).getText().toString());
        assertEquals("Mobile # (303) 555-0177", ((TextView) view(R.id.contactMobilePhone)).getText().toString());

        view(R.id.editContactButton).performClick();
        // The editor is filled with the stored digits, not with the form that was typed.
        assertEquals("3035550177", ((TextView) view(R.id.cellPhoneInput)).getText().toString());
        // A form with brackets is reduced the same way: (720) 555-0188 becomes 7205550188.
        type(R.id.cellPhoneInput, "(720) 555-0188");
        view(R.id.saveContactButton).performClick();
        waitUntil(() -> top() instanceof ContactDetailFragment);
        assertEquals("7205550188", serverContact("Riley").get("cellPhone").getAsString());
        assertEquals("Mobile # (720) 555-0188", ((TextView) view(R.id.contactMobilePhone)).getText().toString());

        view(R.id.editContactButton).performClick();
        // Delete is offered from the editor, not the detail screen, and it asks for confirmation
        // first.
        view(R.id.deleteContactButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Contact?", shadowOf(confirm).getTitle().toString());
        // Confirming deletes the contact and pops the stack back to the contact list.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> top() instanceof MlsContactsFragment);
        assertNull(serverContact("Riley"));
        // The list reloads to its original two rows, so the contact is gone from the view as well
        // as from the store.
        assertEquals(List.of("Morgan Baker", "Jamie Ortiz"), rows(list(2)));
    }

    @Test
    public void aContactWithoutTheRequiredEmailIsRefused() throws Exception {
        open(0);
        list(2);
        view(R.id.addButton).performClick();
        type(R.id.firstNameInput, "Sam");
        type(R.id.lastNameInput, "Park");
        // Every field except the email is filled, so the email should be the only error.
        type(R.id.cellPhoneInput, "3035550111");
        view(R.id.saveContactButton).performClick();
        // Runs whatever the save click posted before the errors are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Email address isn't valid", ((TextInputLayout) view(R.id.emailLayout)).getError().toString());
        // The valid first-name field keeps no error; only the bad field is marked.
        assertNull(((TextInputLayout) view(R.id.firstNameLayout)).getError());
        assertTrue(top() instanceof ContactEditFragment);
        // The store still holds two contacts, so nothing was sent.
        assertEquals(2, server.getStore().accounts.get("alex@example.com").getAsJsonArray("contacts").size());
    }

    @Test
    public void aCartOpensWithItsListingsOnTheMap() throws Exception {
        open(1);
        assertTrue(top() instanceof MlsCartsFragment);
        // The last row is not a cart but the way into the contacts' carts, which is used further
        // down.
        assertEquals(List.of("Saturday tour", "Downtown condos", "Empty cart", "View Contact Carts"), rows(list(4)));
        // Row 1 is the second cart; picking it closes every tool screen and loads that cart's
        // listings on the map.
        clickRow(list(4), 1);
        // An empty back stack means the map is showing again.
        waitUntil(() -> top() == null);
        waitForResults(map);
        // The cart's name becomes the map's search title.
        assertEquals("Downtown condos", map.getFilterCriteria().getSearchTitle());
        assertEquals(List.of("4821370", "4821507"), listedUids());
        // The count label agrees with the two listings.
        assertEquals("2 homes", ((TextView) map.findViewById(R.id.count_label)).getText().toString());

        // a contact's cart: the contacts (read-only), the contact, then the cart
        open(1);
        // Row 3 opens the contacts in a read-only form.
        clickRow(list(4), 3);
        assertTrue(top() instanceof MlsContactsFragment);
        // isShown is false if the view or any of its ancestors is hidden, so this holds however
        // the add button is kept out of sight.
        assertFalse(view(R.id.addButton).isShown());
        clickRow(list(2), 1);
        waitUntil(() -> top() instanceof ContactDetailFragment);
        // Gone rather than empty, so the row takes no space at all.
        assertEquals(View.GONE, view(R.id.contactMobilePhone).getVisibility());
        assertFalse(view(R.id.editContactButton).isShown());
        // Each of the contact's carts is a TextView in cartsContainer, showing its name followed
        // by its listing count.
        TextView cart = (TextView) ((ViewGroup) view(R.id.cartsContainer)).getChildAt(0);
        assertEquals("Saturday tour (3)", cart.getText().toString());
        cart.performClick();
        waitUntil(() -> top() == null);
        waitForResults(map);
        // A contact's cart is titled with the contact's first name in the possessive, followed by
        // the cart's own name.
        assertEquals("Jamie's Saturday tour", map.getFilterCriteria().getSearchTitle());
        // Three listings, matching the (3) on the cart's row.
        assertEquals(List.of("4820137", "4821233", "4822055"), listedUids());
    }

    /**
     * The qualifiers give a large landscape screen, which selects the layouts that place each
     * screen in its own container.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletContactsAndCartsOpenInTheirContainers() throws Exception {
        open(0);
        assertEquals(R.id.mlsContacts, container());
        clickRow(list(2), 0);
        waitUntil(() -> top() instanceof ContactDetailFragment);
        assertEquals(R.id.contactDetailContent, container());
        assertEquals("Morgan Baker", ((TextView) view(R.id.contactName)).getText().toString());
        view(R.id.editContactButton).performClick();
        assertEquals(R.id.editContactContent, container());
        assertEquals("Morgan", ((TextView) view(R.id.firstNameInput)).getText().toString());
        // Two back presses leave the editor and then the detail screen.
        map.onBackPressed();
        map.onBackPressed();
        assertTrue(top() instanceof MlsContactsFragment);
        view(R.id.addButton).performClick();
        assertEquals("Add contact", ((TextView) view(R.id.editContactTitle)).getText().toString());

        // Empties the stack so the carts screen opens on its own, without the contact screens
        // beneath it.
        FragmentNavigator.clearBackStack(map.getSupportFragmentManager());
        open(1);
        // Carts go into mlsCartsPhoneTheme even with this large-screen layout.
        assertEquals(R.id.mlsCartsPhoneTheme, container());
        clickRow(list(4), 1);
        waitUntil(() -> top() == null);
        waitForResults(map);
        assertEquals(List.of("4821370", "4821507"), listedUids());
    }
}
