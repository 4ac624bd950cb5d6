package com.aldevex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.auth.AuthUtils;
import com.aldevex.session.DeviceInfo;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.fragments.ChatFragment;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.ChatEditText;
import com.google.gson.JsonElement;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private StubServer server;
    private ActivityController<ChatContainerActivity> controller;

    @Before
    public void logIn() throws Exception {
        server = new StubServer().start(0);
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
        ChatService.getInstance().reset();
        AuthUtils.getInstance().login("pat@example.com", "secret1");
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
        BaseApplication.setBaseUrlOverride(null);
    }

    /** Runs the main thread until the app's background requests have brought what is awaited. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private RecyclerView openConversationList() throws InterruptedException {
        controller = Robolectric.buildActivity(ChatContainerActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.conversationList);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private RecyclerView openFirstConversation() throws InterruptedException {
        RecyclerView list = openConversationList();
        row(list, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView messages = controller.get().findViewById(R.id.message_list);
        waitFor(() -> messages.getAdapter().getItemCount() == 3);
        return messages;
    }

    private static List<String> ids(List<ChatConversation> conversations) {
        List<String> ids = new ArrayList<>();
        conversations.forEach(c -> ids.add(c.getId()));
        return ids;
    }

    @Test
    public void theListShowsTheAccountsConversationsAndOpeningOneLoadsAndReadsItsMessages() throws Exception {
        RecyclerView list = openConversationList();
        assertEquals("Alex Moreno", ((TextView) row(list, 0).findViewById(R.id.conversation_title)).getText().toString());
        assertEquals("Front Range Assistant", ((TextView) row(list, 1).findViewById(R.id.conversation_title)).getText().toString());

        RecyclerView messages = openFirstConversation();
        assertEquals("Saturday works. I will set up showings for 10 and 11.",
                ((TextView) row(messages, 2).findViewById(R.id.message_text)).getText().toString());
        Fragment chat = controller.get().getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getSimpleName());
        assertTrue(chat instanceof ChatFragment);
        // the conversation was marked read on the server
        waitFor(() -> ChatAccountChecker.getInstance().fetchConversations().getData().get(0).getUnreadMessageCount() == 0);
    }

    @Test
    public void aMessageSentShowsAndReachesTheServerAndAnEmptyOneIsNotSent() throws Exception {
        RecyclerView messages = openFirstConversation();
        ChatEditText input = controller.get().findViewById(R.id.message_input);

        input.setText("");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, messages.getAdapter().getItemCount());

        input.setText("See you at 10!");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(4, messages.getAdapter().getItemCount());
        assertEquals("", input.getText().toString());
        waitFor(() -> server.getStore().logged("chat").size() == 1);
        JsonElement sent = server.getStore().logged("chat").get(0);
        assertEquals("See you at 10!", sent.getAsJsonObject().get("text").getAsString());
        assertEquals("c1", sent.getAsJsonObject().get("conversationId").getAsString());
        assertEquals("See you at 10!", ((TextView) row(messages, 3).findViewById(R.id.message_text)).getText().toString());
    }

    @Test
    public void aListingSharedInAConversationOpensItsDetails() throws Exception {
        HomeAnnotation listing = new HomeAnnotation(new JSONObject(server.getStore().listings.get(0).toString()), null);
        ChatService.getInstance().setSharedAnnotation(listing);
        RecyclerView list = openConversationList();
        row(list, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView messages = controller.get().findViewById(R.id.message_list);
        // the listing waits as a draft below the conversation's messages, and goes without text
        waitFor(() -> messages.getAdapter().getItemCount() == 4);
        ((ChatEditText) controller.get().findViewById(R.id.message_input)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> server.getStore().logged("chat").size() == 1);
        JsonElement property = server.getStore().logged("chat").get(0).getAsJsonObject().get("property");
        assertEquals(listing.getPropertyUid(), property.getAsJsonObject().get("uid").getAsString());

        ShadowActivity activity = shadowOf(controller.get());
        while (activity.getNextStartedActivityForResult() != null) {
            // drop the contacts permission request made when the list loaded
        }
        row(messages, 3).findViewById(R.id.message_property).performClick();
        waitFor(() -> activity.peekNextStartedActivityForResult() != null);
        Intent details = activity.getNextStartedActivityForResult().intent;
        assertEquals("com.aldevex.activities.ListingDetailsActivity", details.getComponent().getClassName());
        assertEquals(listing.getPropertyUid(), ((HomeAnnotation) details.getParcelableExtra("com.aldevex.ANNOTATION")).getPropertyUid());
    }

    @Test
    public void withoutAChatLoginTheListAsksForOne() throws Exception {
        DeviceInfo.clear();
        controller = Robolectric.buildActivity(ChatContainerActivity.class).setup();
        ShadowActivity activity = shadowOf(controller.get());
        waitFor(() -> activity.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = activity.getNextStartedActivityForResult();
        assertEquals(99, login.requestCode);
        assertEquals("com.aldevex.activities.ChatOnBoardingActivity", login.intent.getComponent().getClassName());
        assertFalse(ChatService.getInstance().isAuthenticated());
    }

    @Test
    public void aConversationDeletedIsGoneFromTheServer() throws Exception {
        RecyclerView list = openConversationList();
        row(list, 0).performLongClick();
        controller.get().findViewById(R.id.deleteFab).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertFalse(ids(ChatAccountChecker.getInstance().fetchConversations().getData()).contains("c1"));
        assertEquals("c2", ids(ChatService.getInstance().getConversations()).get(0));
    }
}
