/*
 * Runs the phone-layout chat screens against a StubServer started for each test, with a user
 * logged in before each test and everything torn down after it. Tests open the conversation list,
 * open and read a conversation, send messages, share a listing, delete a conversation, take pushed
 * messages and compose new conversations from device contacts. Helpers lay views out at a fixed
 * size so rows exist, and they wait on the main looper for background replies. The Contacts
 * provider stands in for the device address book and is registered under the contacts authority.
 * What the app sent is checked through the server store's "chat" log, and the server's own view
 * through ChatAccountChecker.
 */
package com.aldevex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.auth.AuthUtils;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.fragments.ChatFragment;
import com.aldevex.fragments.ContactListFragment;
import com.aldevex.fragments.ContactPhonesFragment;
import com.aldevex.fragments.ContactVerificationFragment;
import com.aldevex.fragments.MessageSeenDialogFragment;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.session.DeviceInfo;
import com.aldevex.widgets.ChatEditText;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
        // ChatService is a shared singleton, so it is reset before each test's login to drop the
        // previous test's conversations and shared listing.
        ChatService.getInstance().reset();
        AuthUtils.getInstance().login("pat@example.com", "secret1");
    }

    @After
    public void stop() {
        // The controller is null when a test fails before it built a chat activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
        BaseApplication.setBaseUrlOverride(null);
    }

    /** Runs the main thread until the app's background requests have brought what is awaited. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 20ms sleep, about 10s in all; idle runs only the main-looper tasks
        // already due and does not move the clock forward.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Builds the chat container and waits for the two conversations the stub server holds for this
     * user.
     */
    private RecyclerView openConversationList() throws InterruptedException {
        controller = Robolectric.buildActivity(ChatContainerActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.conversationList);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        return list;
    }

    /**
     * An exact 1080 by 1920 measure and layout make list views create their rows, which lookups by
     * position and getChildAt need.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * The layout is redone on every call because the adapter may have changed; a position with no
     * bound row gives a null holder and the call fails.
     */
    private static View row(RecyclerView list, int position) {
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private RecyclerView openFirstConversation() throws InterruptedException {
        RecyclerView list = openConversationList();
        // The idle runs the fragment transaction that the tap posts, before the message list is
        // looked up.
        row(list, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView messages = controller.get().findViewById(R.id.message_list);
        // Conversation c1 holds three messages on the stub server.
        waitFor(() -> messages.getAdapter().getItemCount() == 3);
        return messages;
    }

    /**
     * Keeps the conversations' order, so index 0 stays the first conversation.
     */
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
        // closed, so that only the next screen answers the tap
        controller.pause().stop().destroy();

        RecyclerView messages = openFirstConversation();
        assertEquals("Saturday works. I will set up showings for 10 and 11.",
                ((TextView) row(messages, 2).findViewById(R.id.message_text)).getText().toString());
        // The chat fragment is tagged with its simple class name.
        Fragment chat = controller.get().getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getSimpleName());
        assertTrue(chat instanceof ChatFragment);
        // the conversation was marked read on the server
        waitFor(() -> ChatAccountChecker.getInstance().fetchConversations().getData().get(0).getUnreadMessageCount() == 0);
    }

    @Test
    public void aMessageSentShowsAndReachesTheServerAndAnEmptyOneIsNotSent() throws Exception {
        RecyclerView messages = openFirstConversation();
        ChatEditText input = controller.get().findViewById(R.id.message_input);

        // An empty input must send nothing, so the count stays at the three loaded messages.
        input.setText("");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, messages.getAdapter().getItemCount());

        input.setText("See you at 10!");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The new message shows at once, before any server reply, and the input is cleared.
        assertEquals(4, messages.getAdapter().getItemCount());
        assertEquals("", input.getText().toString());
        // Waits for the server to log exactly one chat send, then checks its text and
        // conversation.
        waitFor(() -> server.getStore().logged("chat").size() == 1);
        JsonElement sent = server.getStore().logged("chat").get(0);
        assertEquals("See you at 10!", sent.getAsJsonObject().get("text").getAsString());
        assertEquals("c1", sent.getAsJsonObject().get("conversationId").getAsString());
        assertEquals("See you at 10!", ((TextView) row(messages, 3).findViewById(R.id.message_text)).getText().toString());
    }

    @Test
    public void aListingSharedInAConversationOpensItsDetails() throws Exception {
        // The first stored listing is set as shared before the list opens, so the conversation
        // opened next carries it.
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
        // Each getNext call removes one started activity, so the loop ends with the queue empty,
        // leaving only the details intent that the tap below starts.
        while (activity.getNextStartedActivityForResult() != null) {
            // drop the contacts permission request made when the list loaded
        }
        // Row 3 is the listing's message, after the three loaded ones.
        row(messages, 3).findViewById(R.id.message_property).performClick();
        // peek does not remove the intent, so the getNext call below can still read it.
        waitFor(() -> activity.peekNextStartedActivityForResult() != null);
        Intent details = activity.getNextStartedActivityForResult().intent;
        assertEquals("com.aldevex.activities.ListingDetailsActivity", details.getComponent().getClassName());
        assertEquals(listing.getPropertyUid(), ((HomeAnnotation) details.getParcelableExtra("com.aldevex.ANNOTATION")).getPropertyUid());
    }

    @Test
    public void withoutAChatLoginTheListAsksForOne() throws Exception {
        // With the stored device login cleared, the chat service cannot authenticate.
        DeviceInfo.clear();
        controller = Robolectric.buildActivity(ChatContainerActivity.class).setup();
        ShadowActivity activity = shadowOf(controller.get());
        waitFor(() -> activity.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = activity.getNextStartedActivityForResult();
        // The list is expected to start the onboarding screen for a result with request code 99.
        assertEquals(99, login.requestCode);
        assertEquals("com.aldevex.activities.ChatOnBoardingActivity", login.intent.getComponent().getClassName());
        assertFalse(ChatService.getInstance().isAuthenticated());
    }

    @Test
    public void aConversationDeletedIsGoneFromTheServer() throws Exception {
        RecyclerView list = openConversationList();
        // A long press selects the row, which lets the delete button act on it.
        row(list, 0).performLongClick();
        controller.get().findViewById(R.id.deleteFab).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Checks the server's list and the local ChatService list, where c2 is now first.
        assertFalse(ids(ChatAccountChecker.getInstance().fetchConversations().getData()).contains("c1"));
        assertEquals("c2", ids(ChatService.getInstance().getConversations()).get(0));
    }

    /**
     * setDoOutput makes this a POST with the form as its body; a token, if given, goes as a bearer
     * header.
     */
    private String post(String path, String token, String form) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setDoOutput(true);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void aPushedMessageUpdatesItsRowAndAPushedNewConversationJoinsTheList() throws Exception {
        RecyclerView list = openConversationList();
        boolean[] registered = new boolean[1];
        // The flag is set on any result, so this waits only for registration to finish.
        com.aldevex.chat.tasks.FcmRegisterDeviceTask.registerDevice((result, text) -> registered[0] = true);
        waitFor(() -> registered[0]);
        // Logs in directly as a second user, whose token is used to post as them.
        String alex = com.google.gson.JsonParser.parseString(post("/account/login", null, "email_address=alex%40example.com&password=agent123"))
                .getAsJsonObject().get("token").getAsString();

        post("/chat/messages", alex, "conversationId=c1&text=Please+bring+your+pre-approval+letter.");
        // The pushed message becomes row 0's preview, and its unread count is expected to read
        // "2".
        waitFor(() -> "Please bring your pre-approval letter.".equals(((TextView) row(list, 0).findViewById(R.id.conversation_message)).getText().toString()));
        assertEquals("2", ((TextView) row(list, 0).findViewById(R.id.conversation_unread)).getText().toString());

        // Creates a conversation for the logged-in user and a third person; its id comes from the
        // reply.
        String group = com.google.gson.JsonParser.parseString(post("/chat/conversations", alex, "participants=pat%40example.com,jordan%40example.com"))
                .getAsJsonObject().get("id").getAsString();
        post("/chat/messages", alex, "conversationId=" + group + "&text=Meet+Jordan");
        // A message in the new conversation puts it in row 0 and adds it to the list, making 3.
        waitFor(() -> "Meet Jordan".equals(((TextView) row(list, 0).findViewById(R.id.conversation_message)).getText().toString()));
        assertEquals(3, list.getAdapter().getItemCount());
    }

    /** The device's address book: the contacts provider's phone rows (contact id, name, number, type, label). */
    public static class Contacts extends ContentProvider {
        /**
         * Set by deviceContacts before the provider is registered; each row's values follow the
         * requested column order.
         */
        static Object[][] rows;

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Ignores the uri, selection, arguments and order and returns every row under the
            // requested columns; a row whose length differs from the column count makes addRow
            // throw.
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * The remaining operations do nothing, because the tests only read contacts.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static void deviceContacts(Object[]... rows) {
        Contacts.rows = rows;
        // Registered under the contacts authority, so the app's contacts queries reach this
        // provider and its rows.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    private Fragment fragment(String tag) {
        return controller.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void click(ListView list, int position) {
        layout(list);
        // The row is laid out first so getChildAt returns it, and the idle runs the fragment
        // change that the click posts.
        list.performItemClick(list.getChildAt(position), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Composes a conversation with each contact (by its name) from the device's contacts. */
    private void compose(String... names) throws Exception {
        // Starts from the conversation list, whose compose button opens the new-conversation
        // screen.
        openConversationList();
        controller.get().findViewById(R.id.composeFab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        addContacts(names);
    }

    /** Adds each contact through the contact bar's add button, the contact list and the contact's first phone. */
    private void addContacts(String... names) {
        // Granting the permission lets the contact list load without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        for (String name : names) {
            controller.get().findViewById(R.id.contact_bar_add).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The first page of the contact pager is taken as the list of all contacts.
            ListView all = (ListView) ((ViewGroup) fragment(ContactListFragment.TAG).getView().findViewById(R.id.contactPager)).getChildAt(0);
            layout(all);
            // Scans rows until one has a participantName text equal to the name; if none matches,
            // getChildAt runs out and returns null, and the test fails.
            int row = 0;
            while (!(all.getChildAt(row).findViewById(R.id.participantName) instanceof TextView
                    && name.equals(((TextView) all.getChildAt(row).findViewById(R.id.participantName)).getText().toString()))) {
                row++;
            }
            click(all, row);
            // Picks the contact's first phone from the phone list.
            click(fragment(ContactPhonesFragment.TAG).getView().findViewById(R.id.phoneList), 0);
        }
    }

    private void send(String text) {
        ChatEditText input = controller.get().findViewById(R.id.message_input);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    private JsonObject sent() throws Exception {
        // Waits for exactly one chat send on the server and returns it as an object.
        waitFor(() -> server.getStore().logged("chat").size() == 1);
        return server.getStore().logged("chat").get(0).getAsJsonObject();
    }

    /** The participants of the user's newest conversation on the server. */
    private static Set<String> newestConversation() {
        Set<String> names = new HashSet<>();
        // Conversation 0 of the server's list is taken as the newest; a set of names makes the
        // check ignore participant order.
        ChatAccountChecker.getInstance().fetchConversations().getData().get(0).getParticipants().forEach(p -> names.add(p.getName()));
        return names;
    }

    @Test
    public void aNewConversationWithAContactsPhoneSendsItsFirstMessage() throws Exception {
        // Each row is contact id, name, number, phone type and label, matching the provider's
        // columns.
        deviceContacts(new Object[]{1, "Jordan Park", "720-555-0199", Phone.TYPE_MOBILE, null},
                new Object[]{2, "Dana Fox", "303-555-0111", Phone.TYPE_HOME, null});
        compose("Jordan Park", "Alex Moreno");
        // After compose the message-seen dialog is expected before anything is sent.
        assertTrue(fragment(MessageSeenDialogFragment.TAG) != null);
        send("Hello from Pat");
        assertEquals("Hello from Pat", sent().get("text").getAsString());
        // the number is Jordan's chat account; Alex was a chat contact already
        assertEquals(new HashSet<>(Arrays.asList("Pat Lee", "Jordan Park", "Alex Moreno")), newestConversation());
    }

    @Test
    public void aContactTheServerRejectsMustBeRenamedAndOneItCannotConfirmConfirmed() throws Exception {
        deviceContacts(new Object[]{1, "Jordan Parker", "720-555-0199", Phone.TYPE_MOBILE, null},
                new Object[]{2, "Dana Fox", "303-555-0111", Phone.TYPE_HOME, null});
        compose("Jordan Parker", "Dana Fox");
        send("Hello both");
        // The server rejects one or both contacts, so a verification dialog appears instead of a
        // send.
        waitFor(() -> fragment(ContactVerificationFragment.TAG) != null);
        View dialog = ((DialogFragment) fragment(ContactVerificationFragment.TAG)).getDialog().getWindow().getDecorView();
        TextView message = dialog.findViewById(R.id.errorMessageText);
        EditText name = dialog.findViewById(R.id.fullNameInput);
        // The dialog asks about the first contact, with an empty name field and a disabled save
        // button.
        assertEquals("Jordan Parker?", ((TextView) dialog.findViewById(R.id.participantNameText)).getText().toString());
        assertEquals(controller.get().getString(R.string.contactRejectedMessage), message.getText().toString());
        assertEquals("", name.getText().toString());
        assertFalse(dialog.findViewById(R.id.contactSaveButton).isEnabled());

        // A name is typed, which is needed before save can be pressed.
        name.setText("Jordan Park");
        dialog.findViewById(R.id.contactSaveButton).performClick();
        // Moves the clock 300ms so delayed dialog updates run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The dialog moves on to Dana Fox, with her name filled in and a different message;
        // nothing has been sent yet.
        assertEquals("Dana Fox?", ((TextView) dialog.findViewById(R.id.participantNameText)).getText().toString());
        assertEquals(controller.get().getString(R.string.contactVerifyNameMessage), message.getText().toString());
        assertEquals("Dana Fox", name.getText().toString());
        assertTrue(server.getStore().logged("chat").size() == 0);

        // Confirming Dana as she is lets the held message go out.
        dialog.findViewById(R.id.contactSaveButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Hello both", sent().get("text").getAsString());
        // Jordan is listed under the corrected name and Dana under her phone number.
        assertEquals(new HashSet<>(Arrays.asList("Pat Lee", "Jordan Park", "303-555-0111")), newestConversation());
    }

    @Test
    public void chatAboutAListingFromItsDetailsStartsAConversationCarryingIt() throws Exception {
        deviceContacts(new Object[]{1, "Jordan Park", "720-555-0199", Phone.TYPE_MOBILE, null});
        HomeAnnotation listing;
        // Fetches listing 1001 straight from the server and builds the annotation from the first
        // entry of "listings".
        try (InputStream in = new URL(server.getBaseUrl() + "/listings/annotations?ids=1001").openStream()) {
            listing = new HomeAnnotation(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("listings").getJSONObject(0), null);
        }
        ActivityController<ListingDetailsActivity> details = Robolectric.buildActivity(ListingDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ListingDetailsActivity.class).putExtra("com.aldevex.ANNOTATION", listing)).setup();
        details.get().findViewById(R.id.chat_button).performClick();
        RecyclerView recent = details.get().findViewById(R.id.recent_conversations_container);
        // The recent list is expected to reach 3 rows; row 1 is itself a TextView holding a
        // conversation name.
        waitFor(() -> recent.getAdapter().getItemCount() == 3);
        assertEquals("Alex Moreno", ((TextView) row(recent, 1)).getText().toString());
        // Row 0 leads to the chat screen, whose start intent is captured and replayed below.
        row(recent, 0).performClick();
        Intent chat = shadowOf(details.get()).getNextStartedActivityForResult().intent;
        // The details activity is destroyed before the chat activity is built from its intent.
        details.pause().stop().destroy();

        controller = Robolectric.buildActivity(ChatContainerActivity.class, chat).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Adds Jordan through the contact bar, since the new conversation starts without
        // participants.
        addContacts("Jordan Park");
        RecyclerView messages = controller.get().findViewById(R.id.message_list);
        // the listing waits, once, for the first message
        assertEquals(1, messages.getAdapter().getItemCount());
        // The listing message's text starts with the listing's street address.
        assertTrue(((TextView) row(messages, 0).findViewById(R.id.message_property)).getText().toString().startsWith("9364 Ash St"));
        send("Can we see this one?");
        // The first message carries the listing, identified by its property uid.
        assertEquals(listing.getPropertyUid(), sent().getAsJsonObject("property").get("uid").getAsString());
        // The new conversation holds only the user and Jordan.
        assertEquals(new HashSet<>(Arrays.asList("Pat Lee", "Jordan Park")), newestConversation());
    }
}
