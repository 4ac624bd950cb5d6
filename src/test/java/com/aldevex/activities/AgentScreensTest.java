/*
 * Drives the map activity's agent screens against a StubServer started per test: roster search and
 * agent detail, branding the app to an agent and removing it, editing the signed-in agent's
 * profile, uploading a profile photo, sending feedback and sharing the app. Helpers open menu
 * items, check which fragment fills the container and click list rows; assertions read both the
 * views and the server's stored accounts, and each asynchronous step is awaited with waitUntil.
 */
package com.aldevex.activities;

import static com.aldevex.activities.MapActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.auth.AuthUtils;
import com.aldevex.events.EventBusManager;
import com.aldevex.fragments.AgentBrandingFragment;
import com.aldevex.fragments.AgentDetailFragment;
import com.aldevex.fragments.AgentProfileEditFragment;
import com.aldevex.fragments.AgentRosterFragment;
import com.aldevex.fragments.ProfilePhotoFragment;
import com.aldevex.startup.LaunchState;
import com.aldevex.views.NavigationMenuView;
import com.aldevex.widgets.ProgressEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AgentScreensTest {
    /**
     * Each test gets its own server; its store holds the account records that the assertions read
     * back.
     */
    private StubServer server;
    /**
     * Set only by start(), so tearDown can unregister the screen a test opened; stays null if a
     * test never started one.
     */
    private MapActivity map;

    @Before
    public void setUp() throws Exception {
        // The override points the app at this server for the whole test; tearDown clears it after
        // stopping the server.
        server = new StubServer().start(0);
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        // the map screen stays registered on the app's bus otherwise, and would take the next test's events
        if (map != null) {
            EventBusManager.unregister(map);
        }
        server.stop();
        BaseApplication.setBaseUrlOverride(null);
    }

    /**
     * Finds the navigation item by its tag and fails with the button's name when the menu doesn't
     * offer it, then idles the main looper so the screen the click opens is in place before the
     * caller looks.
     */
    private static void menu(MapActivity map, NavigationMenuView.MenuButton button) {
        NavigationMenuView menu = map.getNavigationMenuView();
        View item = menu.findViewWithTag(button);
        assertNotNull(button + " is offered", item);
        item.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Reads whatever fragment fills the container and fails naming the one actually shown; the
     * cast cannot fail once isInstance has passed.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T shown(MapActivity map, Class<T> type) {
        Fragment f = map.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(type.getSimpleName() + " shows, not " + f, type.isInstance(f));
        return (T) f;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Profile fields are text input layouts, so the editable text is the layout's inner EditText.
     */
    private static TextView field(View root, int id) {
        return ((TextInputLayout) root.findViewById(id)).getEditText();
    }

    /**
     * A RecyclerView creates row views only in layout, so the list is measured at an exact 480 by
     * 800 and laid out before the holder for the position is looked up; without that the lookup
     * would find no holder.
     */
    private static void click(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private MapActivity start() throws Exception {
        LaunchState.setFirstLaunchHandled(); // the first launch's intro would be the latest alert
        // Kept in the field as well as returned, for tearDown.
        map = MapActivityTest.start();
        return map;
    }

    /** The roster, searched for the name typed, with the one agent found opened. */
    private static View openAgent(MapActivity map, String search) throws Exception {
        menu(map, NavigationMenuView.MenuButton.AgentRoster);
        View roster = shown(map, AgentRosterFragment.class).getView();
        RecyclerView list = roster.findViewById(R.id.agentList);
        // The full roster of three agents has to arrive from the server before the search can
        // narrow it.
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        ProgressEditText searchField = roster.findViewById(R.id.searchField);
        searchField.setText(search);
        // The search is triggered as the keyboard's search key would trigger it, after the text is
        // set.
        searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Exactly one agent has to match the search text, since row 0 is then opened as that
        // agent.
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        click(list, 0);
        return shown(map, AgentDetailFragment.class).getView();
    }

    /** The agent's login, then the map, My Profile and its editor, which hold the agent's own profile. */
    private MapActivity openProfileEditor() throws Exception {
        // The login happens before the map starts, so the screens open with the account already
        // signed in.
        AuthUtils.getInstance().login("alex@example.com", "agent123");
        MapActivity map = start();
        menu(map, NavigationMenuView.MenuButton.Agent);
        View profile = shown(map, AgentBrandingFragment.class).getView();
        assertEquals("Alex Moreno", text(profile, R.id.agentName));
        profile.findViewById(R.id.editProfileButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View editor = shown(map, AgentProfileEditFragment.class).getView();
        // The editor opens filled from the signed-in account's stored profile.
        assertEquals("Moreno", field(editor, R.id.last_name).getText().toString());
        assertEquals("303-555-0142", field(editor, R.id.phone_number).getText().toString());
        assertEquals("alex@example.com", field(editor, R.id.email_address).getText().toString());
        return map;
    }

    /**
     * The server's stored record for an account, keyed by its email.
     */
    private JsonObject account(String email) {
        return server.getStore().accounts.get(email);
    }

    @Test
    public void theRosterIsSearchedAndAnAgentOpens() throws Exception {
        MapActivity map = start();
        View detail = openAgent(map, "park");
        assertEquals("Jordan Park", text(detail, R.id.tv_name));
        assertEquals("Mile High Homes", text(detail, R.id.tv_office));
        assertEquals("Aurora, CO", text(detail, R.id.tv_location));
        assertEquals("FA100075678", text(detail, R.id.tv_license_number));
        // Office and Location have their own rows; the phone is the third extra
        assertEquals("Phone", text(detail, R.id.agent_key_2));
        assertEquals("720-555-0199", text(detail, R.id.agent_value_2));
        assertEquals("jordan@example.com", text(detail, R.id.agent_value_3));
        // Row 0 of the extras is hidden rather than left empty.
        assertEquals(View.GONE, detail.findViewById(R.id.agent_key_0).getVisibility());
    }

    @Test
    public void theAppIsBrandedToAnAgentThenTheAgentIsRemovedOnTheServer() throws Exception {
        AuthUtils.getInstance().login("pat@example.com", "secret1");
        MapActivity map = start();
        // Before any branding the menu has no Agent item, so the tag lookup finds nothing.
        assertEquals(null, map.getNavigationMenuView().findViewWithTag(NavigationMenuView.MenuButton.Agent));
        View detail = openAgent(map, "rivera");
        // Branding stores the chosen agent's id in the app's preferences; after it, the menu
        // offers the Agent item.
        detail.findViewById(R.id.btn_brand_me).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SharedPreferences prefs = BaseApplication.getPreferences();
        assertEquals("12_7003", prefs.getString("agentId", null));

        menu(map, NavigationMenuView.MenuButton.Agent);
        View branding = shown(map, AgentBrandingFragment.class).getView();
        assertEquals("Sam Rivera", text(branding, R.id.agentName));
        assertEquals("303-555-0177", text(branding, R.id.agentPhoneNumber));
        assertEquals("rivera@example.com", text(branding, R.id.agentEmail));

        // the prompt with no agent asks the server, which then keeps no agent for the account
        branding.findViewById(R.id.createAccountButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The title is polled rather than read once, so text that arrives after an asynchronous
        // step is still caught.
        waitUntil(() -> "Remove your agent?".equals(((TextView) prompt.findViewById(R.id.brandPromptTitle)).getText().toString()));
        prompt.findViewById(R.id.brandPromptOk).performClick();
        // Waits for both the server to record the field and the prompt to close, so the local
        // checks below run after the reply is handled.
        waitUntil(() -> account("pat@example.com").has("brandedAgentId") && !prompt.isShowing());
        // Removal is stored as an empty id on the server and in preferences, while the agent's
        // name is dropped from preferences altogether.
        assertEquals("", account("pat@example.com").get("brandedAgentId").getAsString());
        assertEquals("", prefs.getString("agentId", null));
        assertEquals(null, prefs.getString("agentName", null));
    }

    @Test
    public void theProfilesNameIsEditedOnTheServer() throws Exception {
        MapActivity map = openProfileEditor();
        View editor = shown(map, AgentProfileEditFragment.class).getView();
        field(editor, R.id.first_name).setText("Alexandra");
        // The save reaches the server first; the success alert is awaited only after the stored
        // first name has changed.
        editor.findViewById(R.id.action_button).performClick();
        waitUntil(() -> "Alexandra".equals(account("alex@example.com").get("firstName").getAsString()));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your profile was updated.", shadowOf(done).getMessage().toString());
        // Preferences keep the full name as first and last name joined by a space.
        assertEquals("Alexandra Moreno", BaseApplication.getPreferences().getString("agentName", null));

        // Confirming the alert leaves the editor and shows the branding screen with the new name.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Alexandra Moreno", text(shown(map, AgentBrandingFragment.class).getView(), R.id.agentName));
    }

    @Test
    public void aProfileWithAnEmptyEmailIsRefused() throws Exception {
        MapActivity map = openProfileEditor();
        View editor = shown(map, AgentProfileEditFragment.class).getView();
        field(editor, R.id.first_name).setText("Alexandra");
        // A blank-only email counts as empty: the layout shows the error, the stored first name
        // keeps its old value and the editor stays open.
        field(editor, R.id.email_address).setText("  ");
        editor.findViewById(R.id.action_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Please enter an email address", ((TextInputLayout) editor.findViewById(R.id.email_address)).getError().toString());
        assertEquals("Alex", account("alex@example.com").get("firstName").getAsString());
        shown(map, AgentProfileEditFragment.class);
    }

    @Test
    public void aPickedPhotoIsUploadedAndItsUrlKept() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MapActivity map = openProfileEditor();
        View editor = shown(map, AgentProfileEditFragment.class).getView();
        editor.findViewById(R.id.photo_container).performClick();
        PopupMenu photoMenu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Choose Photo", photoMenu.getMenu().getItem(1).getTitle());
        // The popup's listener is called directly with the second item, which is how a choice in
        // the menu would reach the app.
        shadowOf(photoMenu).getOnMenuItemClickListener().onMenuItemClick(photoMenu.getMenu().getItem(1));
        Intent chooser = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The picker is a chooser wrapping a get-content request, whose result is supplied below.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // A real 240 by 240 PNG in the cache directory gives the app a file URI it can read as the
        // picked image.
        ImageIO.write(new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB), "png", picked);
        // The result is delivered to the activity as if the chooser had returned that file.
        shadowOf(map).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View photo = shown(map, ProfilePhotoFragment.class).getView();
        photo.findViewById(R.id.savePhotoButton).performClick();
        // Saving is done when the server has the photo URL and the container is back on the
        // editor.
        waitUntil(() -> account("alex@example.com").has("photoUrl") && map.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AgentProfileEditFragment);

        String url = account("alex@example.com").get("photoUrl").getAsString();
        // The URL points at the agent's photo on this server with a version query; the same URL is
        // kept in preferences, and fetching it returns bytes.
        assertTrue(url, url.startsWith(server.getBaseUrl() + "/homespotter/agent_photo/12_7001?v="));
        assertEquals(url, BaseApplication.getPreferences().getString("agentPhoto", null));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
    }

    @Test
    public void feedbackIsSentAndTheAppShared() throws Exception {
        AuthUtils.getInstance().login("pat@example.com", "secret1");
        // An agent id and name are put in preferences before start, as branding would leave them,
        // so the share text below can name the agent.
        BaseApplication.getPreferences().edit().putString("agentId", "12_7001").putString("agentName", "Alex Moreno").apply();
        MapActivity map = start();
        menu(map, NavigationMenuView.MenuButton.Feedback);
        Dialog feedback = ShadowDialog.getLatestDialog();
        // The feedback form starts with the signed-in account's email.
        assertEquals("pat@example.com", ((TextInputLayout) feedback.findViewById(R.id.feedback_email_layout)).getEditText().getText().toString());
        ((TextInputLayout) feedback.findViewById(R.id.feedback_text_layout)).getEditText().setText("The map is quick");
        feedback.findViewById(R.id.feedback_send_button).performClick();
        // The server logs each feedback it receives; exactly one entry is waited for.
        waitUntil(() -> server.getStore().logged("feedback").size() == 1);
        String sent = server.getStore().logged("feedback").get(0).getAsString();
        // The sent text is the typed message followed by a version line and a submitted-by line.
        assertTrue(sent, sent.startsWith("The map is quick\nVersion: 1.0 on "));
        assertTrue(sent, sent.contains("Submitted by: pat@example.com on "));
        waitUntil(() -> "Thank you".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));

        menu(map, NavigationMenuView.MenuButton.ShareApp);
        Dialog share = ShadowDialog.getLatestDialog();
        assertEquals("Share your agent's app", ((TextView) share.findViewById(android.R.id.title)).getText().toString());
        share.findViewById(R.id.action_button).performClick();
        // Confirming closes the share dialog before the system chooser is started.
        waitUntil(() -> !share.isShowing());
        Intent chooser = shadowOf(map).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Search homes with Alex Moreno's app: "));
        // Sharing starts another activity but leaves the map running.
        assertFalse(map.isFinishing());
    }
}
