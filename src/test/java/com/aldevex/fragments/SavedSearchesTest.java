/*
 * Runs the full map screen against a StubServer that each test starts. setUp launches
 * StartActivity, builds the MapActivity subclass that StartActivity's intent names, and waits
 * until the listing count ends in "homes". Helpers press navigation menu buttons by tag, pick only
 * Condo through the search screen's option dialog, open the saved-search list, and read or seed
 * the server's account data directly. Tests cover saving after a forced login, filtering, opening,
 * renaming and deleting saved searches, an agent's MLS search, login and password reset, the
 * account dialog and logout, web registration, and PIN unlock after the server's tokens are
 * cleared. Clicks are followed by a looper idle so fragment transactions run, and waitFor covers
 * results that depend on a server reply.
 */
package com.aldevex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.activities.MapActivity;
import com.aldevex.activities.StartActivity;
import com.aldevex.adapters.ListingsAdapter;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.auth.session.SessionManager;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.LoginApi;
import com.aldevex.http.SavedSearchHttpApi;
import com.aldevex.models.SearchRow;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.OptionItem;
import com.aldevex.session.DeviceInfo;
import com.aldevex.session.FavoritesManager;
import com.aldevex.views.NavigationMenuView;
import com.aldevex.widgets.ProgressButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import stubs.gms.MapsHost;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SavedSearchesTest {
    private StubServer server;
    private MapActivity map;
    private FragmentManager fm;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start(0);
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
        Activity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The class name is taken from the intent StartActivity started, and asSubclass fails at
        // once if it is not a MapActivity. The same intent is passed to the builder, so its extras
        // reach the map.
        map = (MapActivity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(MapActivity.class), next).setup().get();
        fm = map.getSupportFragmentManager();
        // Every test starts only after the first listing load has finished.
        waitForListings();
    }

    @After
    public void tearDown() {
        server.stop();
        BaseApplication.setBaseUrlOverride(null);
    }

    private void waitForListings() throws InterruptedException {
        TextView count = map.findViewById(R.id.count_label);
        AccountScreensTest.waitFor(() -> count.getText().toString().endsWith("homes"));
    }

    private void menu(NavigationMenuView.MenuButton button) {
        // Each menu button is found by its MenuButton tag, and idling runs the fragment
        // transaction the click starts.
        map.findViewById(R.id.navigation_menu).findViewWithTag(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An account that has never saved a search has no "searches" key, so an empty array is
     * returned and size() gives 0.
     */
    private JsonArray savedOnServer() {
        JsonObject account = server.getStore().accounts.get("pat@example.com");
        return account.has("searches") ? account.getAsJsonArray("searches") : new JsonArray();
    }

    private List<HomeAnnotation> listed() {
        RecyclerView list = map.findViewById(R.id.propertyRecyclerView);
        // The listings held by the map's recycler adapter, which is what the map screen currently
        // shows.
        return ((PropertyRecyclerAdapter) list.getAdapter()).getAnnotations();
    }

    /** The search screen with only condos chosen. */
    private SearchFragment chooseCondos() {
        menu(NavigationMenuView.MenuButton.Search);
        SearchFragment search = FragmentNavigator.findFragment(fm, SearchFragment.TAG);
        // sectionIds maps a section name to its ListView id. Every row in the main section
        // labelled Property Type is clicked, which opens the option dialog tagged
        // "optionFragmentDialog".
        ListView main = search.rootView.findViewById(search.sectionIds.get("main"));
        for (int i = 0; i < main.getCount(); i++) {
            if ("Property Type".equals(((SearchRow) main.getItemAtPosition(i)).getLabel())) {
                main.performItemClick(main.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        OptionSelectDialogFragment types = (OptionSelectDialogFragment) fm.findFragmentByTag("optionFragmentDialog");
        // Setting the checked state of every option clears any preselected type, so only Condo is
        // checked when the positive button applies the choice.
        for (int i = 0; i < types.listView.getCount(); i++) {
            types.listView.setItemChecked(i, "Condo".equals(((OptionItem) types.listView.getItemAtPosition(i)).getValue()));
        }
        ((AlertDialog) types.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return search;
    }

    /**
     * The wait needs both the expected count and a hidden message container, so a loading or error
     * message is not taken for the loaded list. Note that an expected count of 0 also matches a
     * list that is empty.
     */
    private ListView openSavedSearches(int expected) throws InterruptedException {
        menu(NavigationMenuView.MenuButton.SavedSearches);
        SavedSearchFragment saved = FragmentNavigator.findFragment(fm, SavedSearchFragment.TAG);
        ListView list = saved.getView().findViewById(android.R.id.list);
        AccountScreensTest.waitFor(() -> list.getCount() == expected && saved.getView().findViewById(R.id.message_container).getVisibility() == View.GONE);
        return list;
    }

    @Test
    public void aSearchIsSavedAfterLoggingInThenListedFilteredOpenedAndDeleted() throws Exception {
        // logged out, saving asks for a login first and closes the search screen
        chooseCondos().saveSearchButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Asking for a login also hides the search criteria panel.
        assertEquals(View.GONE, map.findViewById(R.id.search_criteria).getVisibility());
        LoginFragment2 login = FragmentNavigator.findFragment(fm, LoginFragment2.TAG);
        ((EditText) login.getView().findViewById(R.id.emailField)).setText("pat@example.com");
        ((EditText) login.getView().findViewById(R.id.passwordField)).setText("secret1");
        login.getView().findViewById(R.id.loginButton).performClick();
        // The login fragment's removal is the sign that the login succeeded.
        AccountScreensTest.waitFor(() -> fm.findFragmentByTag(LoginFragment2.TAG) == null);

        // the name is checked before anything is sent
        menu(NavigationMenuView.MenuButton.Search);
        ((SearchFragment) FragmentNavigator.findFragment(fm, SearchFragment.TAG)).saveSearchButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog save = ShadowDialog.getLatestDialog();
        TextView name = save.findViewById(R.id.hs__save_name);
        // The suggested name comes from the criteria chosen before the login, so it starts with
        // "Condo".
        assertTrue(name.getText().toString().startsWith("Condo"));
        // A name of only whitespace counts as empty: the layout shows the error and the save
        // button is disabled.
        name.setText(" ");
        assertEquals("Please enter a name for this search.", String.valueOf(((TextInputLayout) save.findViewById(R.id.hs__save_name_layout)).getError()));
        assertFalse(save.findViewById(R.id.hs__save_save_button).isEnabled());
        save.findViewById(R.id.hs__save_save_button).performClick();
        // The pause gives any stray request time to arrive before checking that nothing was
        // stored.
        Thread.sleep(200);
        assertEquals(0, savedOnServer().size());

        name.setText("Condos to see");
        // a save the server refuses leaves the form ready to send again
        Map<String, String> tokens = new HashMap<>(server.getStore().tokens);
        server.getStore().tokens.clear();
        ProgressButton saveButton = save.findViewById(R.id.hs__save_save_button);
        saveButton.performClick();
        AccountScreensTest.waitFor(() -> !saveButton.isLoading());
        server.getStore().tokens.putAll(tokens);
        saveButton.performClick();
        AccountScreensTest.waitFor(() -> save.findViewById(R.id.hs__save_success_container).getVisibility() == View.VISIBLE);
        assertEquals(1, savedOnServer().size());
        assertEquals("Condos to see", savedOnServer().get(0).getAsJsonObject().get("name").getAsString());
        save.findViewById(R.id.hs__save_done_button).performClick();
        // Going back closes the search screen, so the saved-search list opens from the map.
        map.onBackPressed();

        // listed, found by its name, and opened: the map shows its listings
        ListView list = openSavedSearches(1);
        View row = list.getChildAt(0);
        assertEquals("Condos to see", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        EditText filter = map.findViewById(R.id.filter_text);
        // The filter drops the row for "houses" and keeps it for the lower-case "condos".
        filter.setText("houses");
        AccountScreensTest.waitFor(() -> list.getCount() == 0);
        filter.setText("condos");
        AccountScreensTest.waitFor(() -> list.getCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(map.findViewById(R.id.propertyRecyclerView));
        // Opening a saved search removes the saved-search screen and reloads the map's listings.
        // The wait also checks that the count label exists, because these views may be rebuilt.
        // The loop that follows shows that the Condo criteria were applied.
        AccountScreensTest.waitFor(() -> fm.findFragmentByTag(SavedSearchFragment.TAG) == null && !listed().isEmpty()
                && map.findViewById(R.id.count_label) != null && ((TextView) map.findViewById(R.id.count_label)).getText().toString().endsWith("homes"));
        for (HomeAnnotation listing : listed()) {
            assertEquals("Condo", listing.getPropertyType().getValue());
        }

        // deleted in edit mode, after a confirmation
        ListView again = openSavedSearches(1);
        // Edit mode shows a delete control on each row. Deleting asks for confirmation, and the
        // list empties only after the server's array is empty.
        map.findViewById(R.id.edit_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View delete = again.getChildAt(0).findViewById(R.id.delete_saved_search);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AccountScreensTest.waitFor(() -> savedOnServer().size() == 0);
        assertEquals(0, again.getCount());
    }

    @Test
    public void anEditedSearchKeepsItsNewNameOnTheServerAndInTheList() throws Exception {
        // Logs in and creates the search straight through the APIs, so the test starts with one
        // saved search. chooseCondos only supplies the criteria, and going back closes the search
        // screen.
        new LoginApi().login("pat@example.com", "secret1");
        FilterCriteria condos = chooseCondos().getCriteria();
        map.onBackPressed();
        assertTrue(new SavedSearchHttpApi().createSavedSearch("Condos", condos).isSuccessful());

        ListView list = openSavedSearches(1);
        map.findViewById(R.id.edit_button).performClick();
        // In edit mode a row tap opens the rename dialog instead of opening the search.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText name = edit.findViewById(R.id.search_name_input);
        assertEquals("Condos", name.getText().toString());
        // Masking with TYPE_MASK_CLASS checks that the input class is plain text, whatever
        // variation flags are set.
        assertEquals(InputType.TYPE_CLASS_TEXT, name.getInputType() & InputType.TYPE_MASK_CLASS);
        name.setText("Condos downtown");
        edit.findViewById(R.id.save_button).performClick();
        AccountScreensTest.waitFor(() -> !edit.isShowing());
        assertEquals("Condos downtown", savedOnServer().get(0).getAsJsonObject().get("name").getAsString());
        // The row shows the new name without the list being reopened.
        assertEquals("Condos downtown", ((TextView) list.getChildAt(0).findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void anAgentsMlsSearchShowsTheListingsTheMlsFinds() throws Exception {
        // This agent account already has a saved search in the server's data. Opening it must give
        // exactly four listings, and the sorted sets make the comparison independent of order.
        new LoginApi().login("alex@example.com", "agent123");
        ListView list = openSavedSearches(1);
        assertEquals("Lakewood and Golden under 450K", ((TextView) list.getChildAt(0).findViewById(R.id.title_text)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        AccountScreensTest.waitFor(() -> listed().size() == 4);
        Set<String> ids = new TreeSet<>();
        for (HomeAnnotation listing : listed()) {
            ids.add(listing.getMlsNumber());
        }
        assertEquals(new TreeSet<>(List.of("4822192", "4822329", "4822466", "4823425")), ids);
    }

    @Test
    public void aMemberLogsInFromSavedSearchesWithTheRightPasswordOnlyAndCanAskForAReset() throws Exception {
        menu(NavigationMenuView.MenuButton.SavedSearches);
        // While logged out, the saved-search button shows the login dialog first.
        AccountScreensTest.waitFor(() -> fm.findFragmentByTag(LoginFragment2.TAG) != null);
        Dialog form = ((LoginFragment2) fm.findFragmentByTag(LoginFragment2.TAG)).getDialog();
        VowAccountTest.logIn(form, "pat@example.com", "wrong1");
        // A newer latest dialog means the refusal alert has appeared.
        AccountScreensTest.waitFor(() -> ShadowDialog.getLatestDialog() != form);
        assertEquals("The email and password didn't match an account.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(DeviceInfo.hasSession());
        // The dialog is captured after dismissing the alert, so the reset confirmation can be
        // detected as a newer dialog.
        Dialog failed = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.forgotPasswordButton).performClick();
        AccountScreensTest.waitFor(() -> ShadowDialog.getLatestDialog() != failed);
        assertEquals("We sent you an email with a link to reset your password.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The server logs each mail it sends, and the first entry must be addressed to this
        // account.
        assertEquals("pat@example.com", server.getStore().logged("mail").get(0).getAsJsonObject().get("to").getAsString());

        // The same form is used for the second attempt after the failure.
        VowAccountTest.logIn(form, "pat@example.com", "secret1");
        AccountScreensTest.waitFor(() -> fm.findFragmentByTag(LoginFragment2.TAG) == null);
        assertTrue(DeviceInfo.hasAccount() && DeviceInfo.hasSession());
        SavedSearchFragment saved = FragmentNavigator.findFragment(fm, SavedSearchFragment.TAG);
        // After the login the saved-search screen loads and, for this account, shows its empty
        // view.
        AccountScreensTest.waitFor(() -> saved.getView().findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anAgentsLoginFromSavedSearchesShowsTheAgentToolsAndTheAgentsEntry() throws Exception {
        TextView contact = map.findViewById(R.id.contact_menu);
        // Before login the contact entry shows the office line. An agent login replaces it with
        // "Agent tools" and adds the Agent menu button.
        assertEquals("Aldevex Realty  555-0100", contact.getText().toString());
        menu(NavigationMenuView.MenuButton.SavedSearches);
        AccountScreensTest.waitFor(() -> fm.findFragmentByTag(LoginFragment2.TAG) != null);
        VowAccountTest.logIn(((LoginFragment2) fm.findFragmentByTag(LoginFragment2.TAG)).getDialog(), "alex@example.com", "agent123");
        AccountScreensTest.waitFor(() -> fm.findFragmentByTag(LoginFragment2.TAG) == null && "Agent tools".equals(contact.getText().toString()));
        assertNotNull(map.findViewById(R.id.navigation_menu).findViewWithTag(NavigationMenuView.MenuButton.Agent));
    }

    /**
     * Stores a named list, such as "favorites" or "hidden", on the account. Each entry refers to
     * the store listing at the given index by its mlsId and mls. JsonObject.add replaces any
     * earlier list with the same name.
     */
    private void onList(String list, int... listings) {
        JsonArray items = new JsonArray();
        for (int i : listings) {
            JsonObject item = new JsonObject();
            item.add("mlsId", server.getStore().listings.get(i).get("mlsId"));
            item.add("mls", server.getStore().listings.get(i).get("mls"));
            items.add(item);
        }
        server.getStore().accounts.get("pat@example.com").add(list, items);
    }

    private Dialog myAccount() {
        menu(NavigationMenuView.MenuButton.MyAccount);
        // The account screen opens as a dialog, so it is the latest dialog after the click.
        return ShadowDialog.getLatestDialog();
    }

    private Set<String> mlsNumbers(List<HomeAnnotation> listings) {
        Set<String> numbers = new TreeSet<>();
        for (HomeAnnotation listing : listings) {
            numbers.add(listing.getMlsNumber());
        }
        return numbers;
    }

    /**
     * The "mls" value of the store listing at that index, used to compare what the app shows.
     */
    private String mls(int listing) {
        return server.getStore().listings.get(listing).get("mls").getAsString();
    }

    @Test
    public void myAccountFromTheMenuShowsFavoritesAndHiddenHomesOnTheMapOpensSavedSearchesAndLogsOut() throws Exception {
        // The lists are seeded before the login, so they are on the server when the account screen
        // loads: listings 0 and 5 as favorites and 9 as hidden.
        onList("favorites", 0, 5);
        onList("hidden", 9);
        new LoginApi().login("pat@example.com", "secret1");

        Dialog account = myAccount();
        assertEquals("Welcome, Pat", ((TextView) account.findViewById(R.id.welcome_text)).getText().toString());
        ListingsAdapter adapter = (ListingsAdapter) ((RecyclerView) account.findViewById(R.id.recycler_view)).getAdapter();
        // The favorites load asynchronously after the dialog opens.
        AccountScreensTest.waitFor(() -> adapter.getItemCount() > 0);
        // an active house and a rental, not the hidden one
        assertEquals(new TreeSet<>(List.of(mls(0), mls(5))), mlsNumbers(adapter.getItems()));
        assertTrue(FavoritesManager.getInstance().isFavorite(mls(0)));

        account.findViewById(R.id.favorites_button).performClick();
        // The favorites button closes the dialog and puts both favorites on the map. The check
        // uses the listed set and the marker count on MapsHost's current map.
        AccountScreensTest.waitFor(() -> mlsNumbers(listed()).equals(new TreeSet<>(List.of(mls(0), mls(5)))) && MapsHost.current().markers.size() == 2);
        assertFalse(account.isShowing());
        myAccount().findViewById(R.id.hidden_homes_button).performClick();
        // The hidden-homes button then replaces them with the single hidden listing.
        AccountScreensTest.waitFor(() -> mlsNumbers(listed()).equals(Set.of(mls(9))) && MapsHost.current().markers.size() == 1);
        myAccount().findViewById(R.id.saved_search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fm.findFragmentByTag(SavedSearchFragment.TAG));

        Dialog again = myAccount();
        again.findViewById(R.id.logout_button).performClick();
        // Logout asks for confirmation. Afterwards the server holds no tokens, the session flags
        // are cleared, favorites are forgotten and the saved-search screen is gone, so My Account
        // opens the login again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AccountScreensTest.waitFor(() -> server.getStore().tokens.isEmpty());
        assertFalse(DeviceInfo.hasSession() || DeviceInfo.isLoggedIn() || again.isShowing());
        assertFalse(FavoritesManager.getInstance().isFavorite(mls(0)));
        assertNull(fm.findFragmentByTag(SavedSearchFragment.TAG));
        menu(NavigationMenuView.MenuButton.MyAccount);
        assertNotNull(fm.findFragmentByTag(LoginFragment2.TAG));
    }

    /** Saving while logged out asks for the login, whose "create an account" opens the web registration. */
    private WebView openRegistration() throws Exception {
        // The login's register button adds a RegistrationWebFragment, tagged with its simple class
        // name, whose web view is returned.
        chooseCondos().saveSearchButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((LoginFragment2) fm.findFragmentByTag(LoginFragment2.TAG)).getView().findViewById(R.id.registerButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return fm.findFragmentByTag(RegistrationWebFragment.class.getSimpleName()).getView().findViewById(R.id.web_view);
    }

    @Test
    public void aRegistrationWhoseTokenCannotBeCheckedStillClosesItsPage() throws Exception {
        WebView page = openRegistration();
        // The server is stopped before the finish URL arrives, so the token cannot be checked, yet
        // the client still takes over the URL and the page closes back to the login.
        server.stop();
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.getBaseUrl() + "/account/web/registration_finished#token=t1"));
        AccountScreensTest.waitFor(() -> fm.findFragmentByTag(RegistrationWebFragment.class.getSimpleName()) == null);
        assertNotNull(fm.findFragmentByTag(LoginFragment2.TAG));
    }

    @Test
    public void createAnAccountOnTheLoginOpensTheWebRegistrationWhoseEmailThenLogsIn() throws Exception {
        WebView page = openRegistration();
        // The registration page starts on the server's register path.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/account/web/register"));

        // the page's form, sent as the web view would, goes on to the finished page
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection sent = BaseHttpService.getInstance().post(server.getBaseUrl() + "/account/web/register",
                Map.of("email_address", "kim@example.com", "password", "secret7"));
        String finished = sent.getHeaderField("Location");
        HttpURLConnection.setFollowRedirects(true);
        // The redirect target, handed to the web view client as a navigation, closes the
        // registration and fills the login's email field.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, finished));
        AccountScreensTest.waitFor(() -> fm.findFragmentByTag(RegistrationWebFragment.class.getSimpleName()) == null);
        View login = fm.findFragmentByTag(LoginFragment2.TAG).getView();
        assertEquals("kim@example.com", ((EditText) login.findViewById(R.id.emailField)).getText().toString());

        ((EditText) login.findViewById(R.id.passwordField)).setText("secret7");
        login.findViewById(R.id.loginButton).performClick();
        AccountScreensTest.waitFor(() -> fm.findFragmentByTag(LoginFragment2.TAG) == null);
        // Logging in with the password chosen at registration gives a session for the new account.
        assertTrue(DeviceInfo.hasSession());
        assertEquals("kim@example.com", DeviceInfo.getAccountEmail());
    }

    @Test
    public void afterAPinUnlockTheSavedSearchesLoad() throws Exception {
        // The search is created while logged in. PIN unlock is then enabled with a saved PIN, and
        // the server's tokens are cleared. The list can only load after the unlock if the app then
        // holds a token the server accepts.
        new LoginApi().login("jordan@example.com", "agent456");
        FilterCriteria condos = chooseCondos().getCriteria();
        map.onBackPressed();
        assertTrue(new SavedSearchHttpApi().createSavedSearch("Condos", condos).isSuccessful());
        SessionManager.setPinEnabled(true);
        SessionManager.savePin("2580");
        server.getStore().tokens.clear(); // the session lapses

        menu(NavigationMenuView.MenuButton.SavedSearches);
        AccountScreensTest.waitFor(() -> fm.findFragmentByTag(PinFragment.TAG) != null);
        AccountScreensTest.typePin(((PinFragment) fm.findFragmentByTag(PinFragment.TAG)).getDialog(), "2580");
        SavedSearchFragment saved = FragmentNavigator.findFragment(fm, SavedSearchFragment.TAG);
        ListView list = saved.getView().findViewById(android.R.id.list);
        AccountScreensTest.waitFor(() -> list.getCount() == 1);
        assertEquals("Condos", ((TextView) list.getChildAt(0).findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aPinUnlockWhoseStoredPasswordNoLongerLogsInAsksForTheLogin() throws Exception {
        new LoginApi().login("jordan@example.com", "agent456");
        SessionManager.setPinEnabled(true);
        SessionManager.savePin("2580");
        server.getStore().tokens.clear(); // the session lapses
        // With the account's password changed on the server, the unlock cannot restore a session,
        // and the test accepts either login fragment appearing.
        server.getStore().accounts.get("jordan@example.com").addProperty("password", "changed789");

        menu(NavigationMenuView.MenuButton.SavedSearches);
        AccountScreensTest.waitFor(() -> fm.findFragmentByTag(PinFragment.TAG) != null);
        AccountScreensTest.typePin(((PinFragment) fm.findFragmentByTag(PinFragment.TAG)).getDialog(), "2580");
        AccountScreensTest.waitFor(() -> fm.findFragmentByTag(LoginFragment2.TAG) != null || fm.findFragmentByTag(LoginFragment4.TAG) != null);
    }
}
