/*
 * Runs chat screens in a tablet-sized landscape configuration against a StubServer started for
 * each test. Before each test the app is pointed at the server, the chat service is reset and a
 * user logs in. After it, the open chat activity is torn down, the server stops and the override
 * is cleared. waitFor polls a condition while advancing the main looper, so work that background
 * requests post back can run. The tests cover push delivery into an open conversation, opening a
 * conversation from a listing's chat button and from the map's chat menu item, and the
 * conversation list and chat fragment laid out side by side.
 */
package com.aldevex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.activities.ChatContainerTabletActivity;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.auth.AuthUtils;
import com.aldevex.fragments.ChatFragment;
import com.aldevex.fragments.ConversationListFragment;
import com.aldevex.search.HomeAnnotation;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/**
 * These qualifiers select resources for a landscape screen with a smallest width of 800dp, 1280 by
 * 800dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class ChatTabletTest {
    private StubServer server;
    private ActivityController<ChatContainerTabletActivity> controller;

    @Before
    public void logIn() throws Exception {
        // The base URL is read back from the started server and is not fixed, so every app request
        // below goes to this instance.
        server = new StubServer().start(0);
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
        // ChatService is a singleton and outlives each test, so its state is cleared before
        // logging in again.
        ChatService.getInstance().reset();
        AuthUtils.getInstance().login("pat@example.com", "secret1");
    }

    @After
    public void stop() {
        // The controller stays null when a test fails before any chat activity was built.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
        BaseApplication.setBaseUrlOverride(null);
        // a listing's chat leaves the listing waiting as a draft
        ChatService.getInstance().setSharedAnnotation(null);
    }

    /**
     * Each round sleeps 20ms so background threads can deliver, then moves the main looper clock
     * on by 20ms so posted and delayed tasks run. There are at most 500 rounds, about 10s, before
     * the final assert fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * setDoOutput makes the connection send the form as a POST body; a token, if given, goes as a
     * bearer header, and the response body comes back as a string.
     */
    private String post(String path, String token, String form) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.getBaseUrl() + path).openConnection();
        c.setDoOutput(true);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        c.getOutputStream().write(form.getBytes("UTF-8"));
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    private ChatContainerTabletActivity openConversation() throws Exception {
        // The extra names conversation c1, so the activity opens it directly instead of waiting
        // for a tap.
        Intent intent = new Intent(BaseApplication.getContext(), ChatContainerTabletActivity.class).putExtra("selectedConversation", "c1");
        controller = Robolectric.buildActivity(ChatContainerTabletActivity.class, intent).setup();
        ChatContainerTabletActivity activity = controller.get();
        // The message list may not exist at first, so it is checked for null before its adapter;
        // c1 starts with three messages on the stub server.
        waitFor(() -> activity.findViewById(R.id.message_list) != null
                && ((RecyclerView) activity.findViewById(R.id.message_list)).getAdapter().getItemCount() == 3);
        return activity;
    }

    @Test
    public void aMessageAnotherUserSendsReachesTheOpenConversationThroughPush() throws Exception {
        ChatContainerTabletActivity activity = openConversation();
        boolean[] registered = new boolean[1];
        // The flag is set only on a SUCCESS result, so the wait below holds the test until push
        // registration has worked.
        com.aldevex.chat.tasks.FcmRegisterDeviceTask.registerDevice((result, text) -> registered[0] = result == com.aldevex.chat.tasks.FcmRegisterDeviceTask.Result.SUCCESS);
        waitFor(() -> registered[0]);

        // Logs in directly against the server as a second user, whose token is used to post as
        // them.
        String token = com.google.gson.JsonParser.parseString(post("/account/login", null, "email_address=alex%40example.com&password=agent123"))
                .getAsJsonObject().get("token").getAsString();
        // The message arrives by push, taking c1 from 3 to 4 messages.
        post("/chat/messages", token, "conversationId=c1&text=See+you+Saturday");
        RecyclerView messages = activity.findViewById(R.id.message_list);
        waitFor(() -> messages.getAdapter().getItemCount() == 4);
    }

    @Test
    public void chatFromAListingOpensTheListAndTheChosenConversationSideBySide() throws Exception {
        HomeAnnotation listing;
        // Fetches listing 1001 straight from the server and builds the annotation from the first
        // entry of "listings".
        try (java.io.InputStream in = new java.net.URL(server.getBaseUrl() + "/listings/annotations?ids=1001").openStream()) {
            listing = new HomeAnnotation(new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("listings").getJSONObject(0), null);
        }
        ActivityController<ListingDetailsActivity> details = Robolectric.buildActivity(ListingDetailsActivity.class,
                new Intent(BaseApplication.getContext(), ListingDetailsActivity.class).putExtra("com.aldevex.ANNOTATION", listing)).setup();
        // The chat button fills the recent conversations list, which is expected to reach 3 rows.
        details.get().findViewById(R.id.chat_button).performClick();
        RecyclerView recent = details.get().findViewById(R.id.recent_conversations_container);
        waitFor(() -> recent.getAdapter().getItemCount() == 3);
        // Without a measure and layout pass the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null.
        recent.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recent.layout(0, 0, 1280, 800);
        recent.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The details screen starts chat for a result; its intent is replayed below to build the
        // chat activity.
        Intent intent = shadowOf(details.get()).getNextStartedActivityForResult().intent;
        // The details activity is destroyed before the chat activity is built from its intent.
        details.pause().stop().destroy();
        assertEquals(ChatContainerTabletActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(ChatContainerTabletActivity.class, intent).setup();
        ChatContainerTabletActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.conversationList);
        // The list view is looked up once; the null check covers a layout that lacks it.
        waitFor(() -> list != null && list.getAdapter().getItemCount() == 2);
        // the conversation's 3 messages and the listing, waiting to be sent
        waitFor(() -> activity.findViewById(R.id.message_list) != null
                && ((RecyclerView) activity.findViewById(R.id.message_list)).getAdapter().getItemCount() == 4);

        Fragment listFragment = activity.getSupportFragmentManager().findFragmentByTag(ConversationListFragment.TAG);
        Fragment chat = activity.getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG);
        // The list and the chat fragment must sit in their own containers, side by side on the
        // wide layout.
        assertEquals(R.id.conversationListContent, ((View) listFragment.getView().getParent()).getId());
        assertEquals(R.id.chat_container, ((View) chat.getView().getParent()).getId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.conversation_list_container).getVisibility());
        // With a conversation shown, the placeholder for "no conversation" is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.chat_placeholder).getVisibility());
    }

    @Test
    public void theMapsChatItemShowsTheFirstConversationAndATapShowsAnotherBesideTheList() throws Exception {
        // getMapActivityClass decides which map activity is built; the unchecked warning comes
        // from the wildcard type of that controller.
        @SuppressWarnings("unchecked")
        ActivityController<? extends android.app.Activity> map = Robolectric.buildActivity(com.aldevex.maps.MapProvider.getMapActivityClass()).setup();
        // The chat button is found by its MenuButton tag within the navigation menu.
        map.get().findViewById(R.id.navigation_menu).findViewWithTag(com.aldevex.views.NavigationMenuView.MenuButton.Chat).performClick();
        Intent intent = shadowOf(map.get()).getNextStartedActivityForResult().intent;
        map.pause().stop().destroy();
        controller = Robolectric.buildActivity(ChatContainerTabletActivity.class, intent).setup();
        ChatContainerTabletActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.conversationList);
        // Waits for both the two conversations and a ChatFragment that was opened without any tap.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && activity.getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG) != null);
        Fragment first = activity.getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG);

        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        // Tapping the conversation already shown must keep the same fragment instance, checked by
        // identity.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first == activity.getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Tapping the second conversation swaps in a new ChatFragment, detected as a different
        // instance.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG) != first);
        Fragment chat = activity.getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG);
        assertEquals(R.id.chat_container, ((View) chat.getView().getParent()).getId());
        RecyclerView messages = chat.getView().findViewById(R.id.message_list);
        // The new fragment's own message list must load at least one message.
        waitFor(() -> messages.getAdapter().getItemCount() > 0);
    }
}
