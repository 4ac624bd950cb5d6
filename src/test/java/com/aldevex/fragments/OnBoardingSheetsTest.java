/*
 * Exercises LoginFragment and SignUpFragment as sheets committed into FragmentNavigator's
 * container, each against a StubServer that the test starts itself. The login sheet makes its own
 * requests, and the test watches the inline error, the alert dialogs, the listener calls and
 * DeviceInfo's login flag. The sign-up sheet only hands a JSON body to its listener. The test
 * keeps those bodies in sent and replays them with post to the register endpoint, then reads the
 * account out of the server's store. The result of a duplicate registration is fed back through
 * hideProgress and showError, which re-enables submit.
 */
package com.aldevex.fragments;

import static com.aldevex.fragments.AccountScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.session.DeviceInfo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

/**
 * The onboarding's sheets placed in a frame as OnBoardingController places them; what they hand to
 * their listeners is posted to the stand-in server as the onboarding's requests post it.
 */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingSheetsTest {
    private StubServer server;
    private FragmentManager fm;
    /**
     * Bodies handed to the sign-up listener, in order, so sent.get(0) is the first accepted
     * submission.
     */
    private final List<JsonElement> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start(0);
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
        fm = Robolectric.buildActivity(FragmentNavigatorTest.HostActivity.class).setup().get().getSupportFragmentManager();
    }

    @After
    public void tearDown() {
        server.stop();
        BaseApplication.setBaseUrlOverride(null);
    }

    /**
     * Replaces whatever occupies the container and records the change on the back stack under the
     * tag. Commit is asynchronous, so the looper is idled before returning; getView is only
     * available after that has run.
     */
    private View show(BaseDialogFragment sheet, String tag) {
        fm.beginTransaction().replace(FragmentNavigator.CONTAINER_ID, sheet, tag).addToBackStack(tag).commit();
        shadowOf(Looper.getMainLooper()).idle();
        return sheet.getView();
    }

    /**
     * setDoOutput(true) makes HttpURLConnection send a POST, here with a UTF-8 JSON body. The
     * reply is parsed as a JSON object. getInputStream throws on an HTTP error status, so this
     * helper only works for replies the server sends with a success status, including ones that
     * carry an "error" field.
     */
    private JsonObject post(String path, JsonElement body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /**
     * Returns the text of the newest dialog's message and dismisses that dialog, so it does not
     * stay open over the sheet for the clicks that follow.
     */
    private static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        String message = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.dismiss();
        return message;
    }

    @Test
    public void theLoginSheetLogsInWithTheRightPasswordAndShowsTheServersRefusalOfAWrongOne() throws Exception {
        List<String> calls = new ArrayList<>();
        LoginFragment sheet = new LoginFragment();
        sheet.setLoginListener(new LoginFragment.LoginListener() {
            public void onNoChat(OnBoardingAction chatAction) {}
            public void onForgotPassword() { calls.add("forgot"); }
            public void onLoginSuccess() { calls.add("success"); }
        });
        View view = show(sheet, "LoginFragment");
        assertEquals(View.GONE, view.findViewById(R.id.login_title).getVisibility());
        // With both fields empty, the login is rejected by the sheet itself with the inline error
        // text.
        view.findViewById(R.id.login_button).performClick();
        assertEquals("ENTER AN EMAIL AND PASSWORD", ((TextView) view.findViewById(R.id.error_message)).getText().toString());

        type(view, R.id.email, "pat@example.com");
        type(view, R.id.password, "wrong");
        // The current dialog is captured so the wait can detect the refusal alert, which only
        // appears once the server has answered.
        Dialog before = ShadowDialog.getLatestDialog();
        view.findViewById(R.id.login_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        assertEquals("The email and password didn't match an account. Please try again.", alert());
        assertTrue(calls.isEmpty());
        // A refused login calls no listener method and leaves the device logged out.
        assertFalse(DeviceInfo.isLoggedIn());

        type(view, R.id.password, "secret1");
        view.findViewById(R.id.login_button).performClick();
        // Success also arrives asynchronously, so the test waits for the listener call.
        waitFor(() -> !calls.isEmpty());
        assertEquals(List.of("success"), calls);
        assertTrue(DeviceInfo.isLoggedIn());
        // The forgot-password link calls its listener straight away, after the earlier success
        // call.
        view.findViewById(R.id.forgot_password).performClick();
        assertEquals(List.of("success", "forgot"), calls);
    }

    @Test
    public void signUpChecksThePasswordsThenCreatesTheAccountOnceOnly() throws Exception {
        // The prefill uses hyphenated keys such as "first-name". Its "sms" value fills the phone
        // field and makes the phone container visible.
        JsonObject prefill = new JsonObject();
        prefill.addProperty("email", "sam@example.com");
        prefill.addProperty("first-name", "Sam");
        prefill.addProperty("sms", "(720) 555-0101");
        SignUpFragment sheet = SignUpFragment.newInstance(prefill);
        sheet.setSignUpListener(sent::add);
        View view = show(sheet, "MlsAccountFragment");
        assertEquals("(720) 555-0101", ((TextView) view.findViewById(R.id.signUpPhoneText)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.signUpPhoneContainer).getVisibility());
        View submit = view.findViewById(R.id.signUpButton);
        type(view, R.id.signUpLastName, "Ray");
        type(view, R.id.signUpPassword, "abc");
        // While the confirmation field is still empty, the submit button stays disabled.
        assertFalse(submit.isEnabled());

        type(view, R.id.signUpConfirmPassword, "abd");
        // The match check comes before the length check: "abc" against "abd" gives the mismatch
        // alert, and only the matching "abc" pair reaches the six-character rule. Neither case
        // reaches the listener.
        submit.performClick();
        assertEquals("The passwords don't match.", alert());
        type(view, R.id.signUpConfirmPassword, "abc");
        submit.performClick();
        assertEquals("The password must have at least 6 characters.", alert());
        assertTrue(sent.isEmpty());

        type(view, R.id.signUpPassword, "sunny12");
        type(view, R.id.signUpConfirmPassword, "sunny12");
        submit.performClick();
        // An accepted submit disables the button while the body goes to the listener.
        assertFalse(submit.isEnabled());
        // The store keys accounts by email and uses camelCase fields, so the first name from the
        // prefill and the typed last name and password can all be checked there.
        assertEquals("success", post("/account/register", sent.get(0)).get("status").getAsString());
        JsonObject account = server.getStore().accounts.get("sam@example.com");
        assertEquals("Sam", account.get("firstName").getAsString());
        assertEquals("Ray", account.get("lastName").getAsString());
        assertEquals("sunny12", account.get("password").getAsString());

        // Posting the same body again yields an "error" field in a reply that post can still read.
        // Feeding it through hideProgress and showError then shows the alert and leaves submit
        // enabled for another try.
        JsonObject again = post("/account/register", sent.get(0));
        sheet.hideProgress();
        sheet.showError(again.get("error").getAsString());
        assertEquals("An account already exists for sam@example.com.", alert());
        assertTrue(submit.isEnabled());
    }
}
