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
import com.google.gson.JsonPrimitive;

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

    private View show(BaseDialogFragment sheet, String tag) {
        fm.beginTransaction().replace(FragmentNavigator.CONTAINER_ID, sheet, tag).addToBackStack(tag).commit();
        shadowOf(Looper.getMainLooper()).idle();
        return sheet.getView();
    }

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
        view.findViewById(R.id.login_button).performClick();
        assertEquals("ENTER AN EMAIL AND PASSWORD", ((TextView) view.findViewById(R.id.error_message)).getText().toString());

        type(view, R.id.email, "pat@example.com");
        type(view, R.id.password, "wrong");
        Dialog before = ShadowDialog.getLatestDialog();
        view.findViewById(R.id.login_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        assertEquals("The email and password didn't match an account. Please try again.", alert());
        assertTrue(calls.isEmpty());
        assertFalse(DeviceInfo.isLoggedIn());

        type(view, R.id.password, "secret1");
        view.findViewById(R.id.login_button).performClick();
        waitFor(() -> !calls.isEmpty());
        assertEquals(List.of("success"), calls);
        assertTrue(DeviceInfo.isLoggedIn());
        view.findViewById(R.id.forgot_password).performClick();
        assertEquals(List.of("success", "forgot"), calls);
    }

    @Test
    public void theOnboardingLoginHandsOverCredentialsThatTheServerChecks() throws Exception {
        JsonObject options = new JsonObject();
        options.addProperty("hide-forgot-password", true);
        options.addProperty("display-login-error", true);
        LoginWithOptionsFragment sheet = LoginWithOptionsFragment.newInstance(options);
        sheet.setLoginCallback(sent::add);
        View view = show(sheet, "LoginFragment");
        assertEquals(View.VISIBLE, view.findViewById(R.id.login_title).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.forgot_password).getVisibility());
        assertEquals("Email and/or password not correct", ((TextView) view.findViewById(R.id.error_message)).getText().toString());

        type(view, R.id.email, "pat@example.com");
        type(view, R.id.password, "wrong");
        view.findViewById(R.id.login_button).performClick();
        assertEquals("{\"email\":\"pat@example.com\",\"password\":\"wrong\"}", sent.get(0).toString());
        assertEquals("Connecting…", ((TextView) view.findViewById(R.id.login_button)).getText().toString());
        JsonObject refused = post("/account/login", sent.get(0));
        assertEquals("error", refused.get("status").getAsString());
        sheet.hideProgress();
        sheet.showError(refused.get("error").getAsString());
        assertEquals("The email and password didn't match an account. Please try again.", alert());
        assertEquals("Log In", ((TextView) view.findViewById(R.id.login_button)).getText().toString());

        type(view, R.id.password, "secret1");
        view.findViewById(R.id.login_button).performClick();
        assertEquals("success", post("/account/login", sent.get(1)).get("status").getAsString());
    }

    @Test
    public void signUpChecksThePasswordsThenCreatesTheAccountOnceOnly() throws Exception {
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
        assertFalse(submit.isEnabled());

        type(view, R.id.signUpConfirmPassword, "abd");
        submit.performClick();
        assertEquals("The passwords don't match.", alert());
        type(view, R.id.signUpConfirmPassword, "abc");
        submit.performClick();
        assertEquals("The password must have at least 6 characters.", alert());
        assertTrue(sent.isEmpty());

        type(view, R.id.signUpPassword, "sunny12");
        type(view, R.id.signUpConfirmPassword, "sunny12");
        submit.performClick();
        assertFalse(submit.isEnabled());
        assertEquals("success", post("/account/register", sent.get(0)).get("status").getAsString());
        JsonObject account = server.getStore().accounts.get("sam@example.com");
        assertEquals("Sam", account.get("firstName").getAsString());
        assertEquals("Ray", account.get("lastName").getAsString());
        assertEquals("sunny12", account.get("password").getAsString());

        JsonObject again = post("/account/register", sent.get(0));
        sheet.hideProgress();
        sheet.showError(again.get("error").getAsString());
        assertEquals("An account already exists for sam@example.com.", alert());
        assertTrue(submit.isEnabled());
    }

    @Test
    public void theTextedCodeConfirmsThePhoneAndAWrongCodeIsRefused() throws Exception {
        JsonObject loginResponse = new JsonObject();
        loginResponse.addProperty("phone", "7205550101");
        ConfirmPhoneNumberFragment phoneSheet = ConfirmPhoneNumberFragment.newInstance(loginResponse);
        phoneSheet.setPhoneCallback(sent::add);
        View view = show(phoneSheet, ConfirmPhoneNumberFragment.TAG);
        assertEquals("+1", ((TextView) view.findViewById(R.id.country_code)).getText().toString());
        type(view, R.id.phone_input, "720555");
        assertFalse(view.findViewById(R.id.submit_button).isEnabled());
        type(view, R.id.phone_input, "7205550101");
        view.findViewById(R.id.submit_button).performClick();
        assertEquals("success", post("/onboarding/phone", sent.get(0)).get("status").getAsString());
        String code = server.getStore().logged("sms").get(0).getAsJsonObject().get("body").getAsString().replaceAll("\\D", "");
        assertEquals(4, code.length());
        assertEquals("error", post("/onboarding/phone", new JsonPrimitive("555")).get("status").getAsString());

        PhoneCodeFragment codeSheet = PhoneCodeFragment.newInstance("(720) 555-0101");
        codeSheet.setCodeListener(sent::add);
        view = show(codeSheet, "VerifyPhoneNumberFragment");
        assertEquals("Enter the 4-digit code we sent to (720) 555-0101.", ((TextView) view.findViewById(R.id.descriptionText)).getText().toString());
        String wrong = (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1);
        int[] fields = {R.id.codeField1, R.id.codeField2, R.id.codeField3, R.id.codeField4};
        for (String attempt : List.of(wrong, code)) {
            for (int i = 0; i < 4; i++) {
                type(view, fields[i], attempt.substring(i, i + 1));
            }
            view.findViewById(R.id.submitButton).performClick();
        }
        assertEquals(new JsonPrimitive(wrong), sent.get(1));
        JsonObject refused = post("/onboarding/verify", sent.get(1));
        codeSheet.hideProgress();
        codeSheet.showError(refused.get("error").getAsString());
        assertEquals("That code is not correct. Please check it and try again.", alert());
        assertEquals("7205550101", post("/onboarding/verify", sent.get(2)).get("sms").getAsString());
        assertEquals("error", post("/onboarding/verify", sent.get(2)).get("status").getAsString());
    }
}
