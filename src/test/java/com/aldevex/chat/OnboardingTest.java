/*
 * Drives the chat onboarding end to end under Robolectric against a local stub server. Each test
 * starts the conversation list, takes the onboarding intent that the list launches for a result,
 * and builds the onboarding activity from that intent. It then clicks buttons, fills sheets and
 * answers chat prompts, checking the chat messages, the stub server's stored accounts and logged
 * requests, and the login state. Setup points the app's base URL at the server and clears the chat
 * service and device info; teardown undoes all of that. The app's requests run in the background,
 * so each wait goes through waitFor, which keeps the main looper running until the awaited state
 * appears.
 */
package com.aldevex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.activities.ChatOnBoardingActivity;
import com.aldevex.auth.AuthUtils;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.events.ChatReadyEvent;
import com.aldevex.fragments.AccountEventFragment;
import com.aldevex.fragments.ContactMethodDialogFragment;
import com.aldevex.fragments.LoginFragment2;
import com.aldevex.fragments.VowAccountTest;
import com.aldevex.models.MLS;
import com.aldevex.session.DeviceInfo;
import com.aldevex.widgets.ChatEditText;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** The chat-style onboarding, opened by the conversation list when there is no chat login. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * Replaced in the failed-request test by a second server, so tearDown stops whichever server
     * is current.
     */
    private StubServer server;
    /**
     * Also replaced by the restored-state test after the first activity is destroyed, so tearDown
     * only ever destroys the latest one.
     */
    private ActivityController<ChatOnBoardingActivity> controller;
    private ActivityController<ChatContainerActivity> chat;
    /**
     * Kept so that receiveResult can be matched to the request the list made, and so the restored
     * screen is rebuilt from the same intent.
     */
    private Intent onboarding;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start(0);
        // Every request the app makes during a test then reaches this server's store, which the
        // tests read back to check accounts and logged calls.
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
        // The chat service singleton and the device info outlive a single test, so a login or chat
        // account left by an earlier test would otherwise carry over into the login asserts.
        ChatService.getInstance().reset();
        DeviceInfo.clear();
    }

    @After
    public void tearDown() {
        // Null when a test fails before the activity is built, so the check keeps teardown from
        // throwing over the real failure.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (chat != null) {
            chat.pause().stop().destroy();
        }
        DeviceInfo.clear();
        server.stop();
        BaseApplication.setBaseUrlOverride(null);
    }

    /** Runs the main thread, its clock going on, until the app's background requests have brought what is awaited. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds. Each round sleeps 10 ms of real time so background threads can
        // answer, then advances the main looper's clock by 100 ms so posted and delayed callbacks
        // run. A condition that never holds therefore fails after about 5 s real and 50 s
        // simulated.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Checked once more so that running out of rounds fails the test here instead of returning
        // quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** From the conversation list, which asks for a chat login, to the onboarding's first buttons. */
    private ChatOnBoardingActivity open() throws InterruptedException {
        // setup() runs create, start and resume. With no chat login, the list then starts the
        // onboarding for a result.
        chat = Robolectric.buildActivity(ChatContainerActivity.class).setup();
        // peek leaves the started intent in place; the get on the next line consumes it.
        waitFor(() -> shadowOf(chat.get()).peekNextStartedActivityForResult() != null);
        onboarding = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(ChatOnBoardingActivity.class, onboarding).setup();
        // The "Log in" button shows only once the first buttons are up, so waiting for it waits
        // for the opening step.
        waitFor(() -> button("Log in") != null);
        return controller.get();
    }

    private Button button(String text) {
        // Each child of the container is cast to Button, so a child of any other type throws here.
        // Only a visible button with exactly this text matches, and null means not shown yet,
        // which callers poll on.
        ViewGroup buttons = controller.get().findViewById(R.id.chatButtonContainer);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = (Button) buttons.getChildAt(i);
            if (button.getText().toString().equals(text) && button.getVisibility() == View.VISIBLE) {
                return button;
            }
        }
        return null;
    }

    private String lastMessage() {
        RecyclerView list = controller.get().findViewById(R.id.message_list);
        // Takes the adapter's last item, i.e. the newest message, and the next line maps a null
        // message to a null text.
        ChatMessage last = ((com.aldevex.chat.adapters.ChatMessageAdapter) list.getAdapter()).getMessage(list.getAdapter().getItemCount() - 1);
        return last == null ? null : last.getText();
    }

    private <T extends Fragment> T sheet(String tag) throws InterruptedException {
        // Waits for both the fragment and its view, because callers call getView().findViewById at
        // once.
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag(tag) != null
                && controller.get().getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        // The cast is unchecked, so a fragment of another type fails only where the caller assigns
        // it.
        @SuppressWarnings("unchecked")
        T fragment = (T) controller.get().getSupportFragmentManager().findFragmentByTag(tag);
        return fragment;
    }

    private android.app.Dialog dialog(String tag) throws InterruptedException {
        // Waits only for the fragment to be added, then hands back whatever dialog it holds.
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((androidx.fragment.app.DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Sets the text directly, with no key events, so only text-change handling runs.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * One character per field, so the code needs at least four characters. For "4821", the fields
     * get "4", "8", "2" and "1", and then submit is clicked.
     */
    private static void enterCode(View root, String code) {
        int[] fields = {R.id.codeField1, R.id.codeField2, R.id.codeField3, R.id.codeField4};
        for (int i = 0; i < 4; i++) {
            type(root, fields[i], code.substring(i, i + 1));
        }
        root.findViewById(R.id.submitButton).performClick();
    }

    @Test
    public void aNewUserMakesAnAccountVerifiesAPhoneAfterAWrongCodeGivesAZipAfterAWrongOneAndChoosesAnMls() throws Exception {
        // Location permission is granted before the screens open, so the flow runs with it already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open();
        assertEquals("Are you new here, or do you have an account?", lastMessage());
        button("Create an account").performClick();

        View signUp = sheet("MlsAccountFragment").getView();
        type(signUp, R.id.signUpFirstName, "Robin");
        type(signUp, R.id.signUpLastName, "Hale");
        type(signUp, R.id.signUpEmail, "robin@example.com");
        type(signUp, R.id.signUpPassword, "robin123");
        type(signUp, R.id.signUpConfirmPassword, "robin123");
        signUp.findViewById(R.id.signUpButton).performClick();

        // The phone sheet appears only after sign-up went through, so the stored account is read
        // once this wait is over.
        View phone = sheet("ConfirmPhoneNumberFragment").getView();
        // This one object is asserted on again for phoneVerified, zip and mlsId. Those asserts
        // pass only if the store updates the account in place.
        JsonObject account = server.getStore().accounts.get("robin@example.com");
        assertEquals("Hale", account.get("lastName").getAsString());
        type(phone, R.id.phone_input, "3035550188");
        phone.findViewById(R.id.submit_button).performClick();

        View code = sheet("VerifyPhoneNumberFragment").getView();
        // Exactly one SMS must be logged, and its code is read from the log.
        waitFor(() -> server.getStore().logged("sms").size() == 1);
        JsonObject sms = server.getStore().logged("sms").get(0).getAsJsonObject();
        assertEquals("3035550188", sms.get("to").getAsString());
        String sent = sms.get("code").getAsString();
        // Always types a code unlike the one sent: if "0000" was sent, "1111" is typed; for any
        // other code, "0000" is typed.
        enterCode(code, sent.equals("0000") ? "1111" : "0000");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("That code is not the one we sent. Please try again.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // After the error, submit is enabled again and the account is still unverified, so a
        // second try is possible.
        assertTrue(code.findViewById(R.id.submitButton).isEnabled());
        assertTrue(!account.has("phoneVerified"));

        enterCode(code, sent);
        // The zip is asked in the chat's own message input, which becomes visible only after the
        // phone is verified.
        ChatEditText zip = controller.get().findViewById(R.id.message_input);
        waitFor(() -> zip.getVisibility() == View.VISIBLE);
        assertTrue(account.get("phoneVerified").getAsBoolean());
        // Three digits are refused with a chat message, while the five-digit zip below is accepted
        // and stored.
        zip.setText("802");
        zip.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> "That doesn't look right. Please check it.".equals(lastMessage()));
        zip.setText("80202");
        zip.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The MLS sheet opens only after the zip is taken.
        ListView mlses = sheet("SelectMlsFragment").getView().findViewById(android.R.id.list);
        assertEquals("80202", account.get("zip").getAsString());
        // Waits for more than one row. Rows whose MLS id is -1 are then skipped, and the first
        // other row is the one chosen.
        waitFor(() -> mlses.getCount() > 1);
        int row = 0;
        while (((MLS) mlses.getItemAtPosition(row)).getId() == -1) {
            row++;
        }
        MLS chosen = (MLS) mlses.getItemAtPosition(row);
        // The row index is passed as both position and id.
        mlses.performItemClick(null, row, row);

        waitFor(() -> controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        // The onboarding call logged on the server and the stored account must both carry the
        // chosen MLS id.
        assertEquals(String.valueOf(chosen.getId()), server.getStore().logged("onboarding").get(0).getAsJsonObject().get("mlsId").getAsString());
        assertEquals(String.valueOf(chosen.getId()), account.get("mlsId").getAsString());
        assertTrue(AuthUtils.isLoggedIn());
        assertEquals("robin@example.com", DeviceInfo.getUsername());
        // back in the chat, the chat account is set up with the search of the MLS chosen
        shadowOf(chat.get()).receiveResult(onboarding, Activity.RESULT_OK, null);
        // For an MLS with id 12, the sticky event must carry the search id "search12".
        waitFor(() -> {
            ChatReadyEvent ready = EventBus.getDefault().getStickyEvent(ChatReadyEvent.class);
            return ready != null && ready.getSearchId().equals("search" + chosen.getId());
        });
    }

    @Test
    public void anExistingUserLogsInAfterAWrongPasswordAndTheChatListShowsTheirConversations() throws Exception {
        open();
        button("Log in").performClick();
        View login = sheet("LoginFragment").getView();
        type(login, R.id.email, "pat@example.com");
        // A wrong password gives an alert and leaves the sheet open, so the same fields are used
        // again.
        type(login, R.id.password, "wrong");
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("The email and password didn't match an account. Please try again.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        type(login, R.id.password, "secret1");
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> controller.get().isFinishing());
        // The welcome line is the last chat message even while the screen is finishing.
        assertEquals("Welcome back, Pat!", lastMessage());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertTrue(AuthUtils.isLoggedIn());

        shadowOf(chat.get()).receiveResult(onboarding, Activity.RESULT_OK, null);
        RecyclerView conversations = chat.get().findViewById(R.id.conversationList);
        // The list loads the account's conversations only after it gets the result; two are
        // expected for this account.
        waitFor(() -> conversations.getAdapter() != null && conversations.getAdapter().getItemCount() == 2);
        assertEquals("pat@example.com", ChatService.getInstance().getAccount().getId());
    }

    /** "I'm an agent", then the MLS credentials, up to the question of the brokerage. */
    private void logInAsAgent() throws InterruptedException {
        open();
        button("I'm an agent").performClick();
        // The contact method sheet's MLS button opens the same MlsAccountFragment tag as sign-up,
        // and the hint check confirms it asks for an MLS ID.
        sheet(ContactMethodDialogFragment.TAG).getView().findViewById(R.id.mls_button).performClick();
        View mls = sheet("MlsAccountFragment").getView();
        assertEquals("MLS ID", ((TextView) mls.findViewById(R.id.usernameInput)).getHint().toString());
        type(mls, R.id.usernameInput, "A7001");
        type(mls, R.id.passwordInput, "agent123");
        mls.findViewById(R.id.loginButton).performClick();
        // A successful MLS login ends at the brokerage question.
        waitFor(() -> button("Register my brokerage") != null);
    }

    /** The onboarding ends done, and the chat list shows the agent's conversations. */
    private void assertAlexsChatOpens() throws InterruptedException {
        waitFor(() -> controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        shadowOf(chat.get()).receiveResult(onboarding, Activity.RESULT_OK, null);
        RecyclerView conversations = chat.get().findViewById(R.id.conversationList);
        waitFor(() -> conversations.getAdapter() != null && conversations.getAdapter().getItemCount() == 1);
        assertEquals("alex@example.com", ChatService.getInstance().getAccount().getId());
    }

    @Test
    public void anAgentLogsInWithMlsCredentialsWhichTurnsFingerprintOnThenRegistersTheBrokerageAndSkipsTheOfficePhone() throws Exception {
        // The shadow reports fingerprint hardware with one enrolled fingerprint before the login,
        // which lets the login turn the fingerprintEnabled preference on.
        ShadowFingerprintManager fingerprints = org.robolectric.shadow.api.Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        logInAsAgent();
        assertTrue(BaseApplication.getPreferences().getBoolean("fingerprintEnabled", false));

        button("Register my brokerage").performClick();
        // The delete_button of the AccountEventFragment dialog leads on to the LoginFragment2
        // dialog, which the helper then fills.
        dialog(AccountEventFragment.TAG).findViewById(R.id.delete_button).performClick();
        VowAccountTest.logIn(dialog(LoginFragment2.TAG), "alex@example.com", "agent123");
        ChatEditText office = controller.get().findViewById(R.id.message_input);
        waitFor(() -> office.getVisibility() == View.VISIBLE);
        // The office phone prompt appears only after the brokerage registration is stored.
        assertTrue(server.getStore().accounts.get("alex@example.com").get("brokerRegistered").getAsBoolean());
        // Back at the office phone prompt skips it, so no officePhone is stored.
        controller.get().onBackPressed();
        assertAlexsChatOpens();
        assertTrue(!server.getStore().accounts.get("alex@example.com").has("officePhone"));
    }

    @Test
    public void anAgentWhoLeavesTheBrokerageForLaterAndGivesAnOfficePhoneReachesTheirChat() throws Exception {
        logInAsAgent();
        button("Not now").performClick();
        ChatEditText office = controller.get().findViewById(R.id.message_input);
        waitFor(() -> office.getVisibility() == View.VISIBLE);
        // Sent as a chat message; it becomes the account's officePhone.
        office.setText("3035550177");
        office.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertAlexsChatOpens();
        assertEquals("3035550177", server.getStore().accounts.get("alex@example.com").get("officePhone").getAsString());
    }

    @Test
    public void aScreenRestoredFromItsSavedStateShowsTheStepItWasAtWithoutTheServer() throws Exception {
        open();
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // The state goes through a Parcel and back, so only what survives parceling is restored,
        // as after a process restart. The class loader lets the app's own Parcelables be read
        // back.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        controller.pause().stop().destroy();
        // With the server stopped, any step that needed a request would fail, so the buttons must
        // come from the saved state alone.
        server.stop();

        // setup(restored) hands the bundle to the new activity's creation.
        controller = Robolectric.buildActivity(ChatOnBoardingActivity.class, onboarding).setup(restored);
        waitFor(() -> button("Log in") != null);
        button("Log in").performClick();
        assertNotNull(sheet("LoginFragment"));

        // back closes the sheet; the conversation list let the screen be cancelled, and back still does so
        controller.get().onBackPressed();
        assertTrue(!controller.get().isFinishing());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aFailedRequestOffersATryAgainThatGoesOn() throws Exception {
        chat = Robolectric.buildActivity(ChatContainerActivity.class).setup();
        waitFor(() -> shadowOf(chat.get()).peekNextStartedActivityForResult() != null);
        // Stopped after the list asks for login but before the onboarding is built, so the
        // onboarding's first request fails.
        server.stop();
        controller = Robolectric.buildActivity(ChatOnBoardingActivity.class, shadowOf(chat.get()).getNextStartedActivityForResult().intent).setup();
        waitFor(() -> button("Try again") != null);
        assertEquals("Something went wrong.", lastMessage());

        // A new server may get a new URL, so the override is set again. The field now holds this
        // server, which tearDown stops.
        server = new StubServer().start(0);
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
        button("Try again").performClick();
        waitFor(() -> button("Log in") != null);
    }
}
