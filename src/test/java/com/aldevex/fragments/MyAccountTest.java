package com.aldevex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.activities.MapActivity;
import com.aldevex.activities.StartActivity;
import com.aldevex.adapters.ListingsAdapter;
import com.aldevex.http.LoginApi;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.session.DeviceInfo;
import com.aldevex.session.FavoritesManager;
import com.aldevex.views.NavigationMenuView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;
import java.util.TreeSet;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {
    private StubServer server;
    private ActivityController<? extends MapActivity> controller;
    private MapActivity map;
    private FragmentManager fm;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start(0);
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
        Activity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(MapActivity.class), next).setup();
        map = controller.get();
        fm = map.getSupportFragmentManager();
        TextView count = map.findViewById(R.id.count_label);
        AccountScreensTest.waitFor(() -> count.getText().toString().endsWith("homes"));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
        BaseApplication.setBaseUrlOverride(null);
    }

    private static void login(Dialog login, String password) {
        ((EditText) login.findViewById(R.id.emailField)).setText("pat@example.com");
        ((EditText) login.findViewById(R.id.passwordField)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    @Test
    public void aMemberLogsInFromSavedSearchesWithTheRightPasswordOnly() throws Exception {
        map.findViewById(R.id.navigation_menu).findViewWithTag(NavigationMenuView.MenuButton.SavedSearches).performClick();
        AccountScreensTest.waitFor(() -> fm.findFragmentByTag(LoginFragment2.TAG) != null);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog form = ((LoginFragment2) fm.findFragmentByTag(LoginFragment2.TAG)).getDialog();
        login(form, "wrong1");
        AccountScreensTest.waitFor(() -> ShadowDialog.getLatestDialog() != form);
        assertEquals("The email and password didn't match an account.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(DeviceInfo.hasSession());

        login(form, "secret1");
        AccountScreensTest.waitFor(() -> fm.findFragmentByTag(LoginFragment2.TAG) == null);
        assertTrue(DeviceInfo.hasAccount() && DeviceInfo.hasSession());
        SavedSearchFragment saved = FragmentNavigator.findFragment(fm, SavedSearchFragment.TAG);
        ListView list = saved.getView().findViewById(android.R.id.list);
        AccountScreensTest.waitFor(() -> saved.getView().findViewById(R.id.empty_view).getVisibility() == android.view.View.VISIBLE);
        assertEquals(0, list.getCount());
    }

    private static JsonObject item(JsonObject listing) {
        JsonObject item = new JsonObject();
        item.add("mlsId", listing.get("mlsId"));
        item.add("mls", listing.get("mls"));
        return item;
    }

    @Test
    public void myAccountShowsTheFavoritesAndLogoutClearsTheSession() throws Exception {
        JsonObject pat = server.getStore().accounts.get("pat@example.com");
        JsonArray favorites = new JsonArray();
        favorites.add(item(server.getStore().listings.get(0)));
        favorites.add(item(server.getStore().listings.get(5)));
        JsonArray hidden = new JsonArray();
        hidden.add(item(server.getStore().listings.get(9)));
        pat.add("favorites", favorites);
        pat.add("hidden", hidden);
        new LoginApi().login("pat@example.com", "secret1");

        FragmentNavigator.show(fm, MyAccountDialogFragment.newInstance(MyAccountDialogFragment.PropertyListType.FAVORITES));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog account = ShadowDialog.getLatestDialog();
        assertEquals("Welcome, Pat", ((TextView) account.findViewById(R.id.welcome_text)).getText().toString());
        ListingsAdapter adapter = (ListingsAdapter) ((RecyclerView) account.findViewById(R.id.recycler_view)).getAdapter();
        AccountScreensTest.waitFor(() -> adapter.getItemCount() > 0);
        Set<String> shown = new TreeSet<>();
        for (HomeAnnotation listing : adapter.getItems()) {
            shown.add(listing.getMlsNumber());
        }
        Set<String> expected = new TreeSet<>();
        expected.add(server.getStore().listings.get(0).get("mls").getAsString());
        expected.add(server.getStore().listings.get(5).get("mls").getAsString());
        assertEquals(expected, shown);

        account.findViewById(R.id.logout_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AccountScreensTest.waitFor(() -> server.getStore().tokens.isEmpty());
        assertFalse(DeviceInfo.hasSession() || DeviceInfo.isLoggedIn());
        assertFalse(FavoritesManager.getInstance().isFavorite(expected.iterator().next()));
        assertNotNull(account);
        assertFalse(account.isShowing());
    }
}
