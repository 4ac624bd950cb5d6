/*
 * Tests the PIN, password reset and intro dialogs. Each fragment is shown through
 * FragmentNavigator in a FragmentNavigatorTest.HostActivity, and the test then reads and clicks
 * views on the latest dialog Robolectric reports. A stub server started for each test is set as
 * the base URL, so the reset form's account lookups and mail land in its store. PIN state lives in
 * SessionManager and the app preferences, which the tests read directly.
 */
package com.aldevex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.auth.ErrorHandler;
import com.aldevex.auth.session.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private StubServer server;
    private FragmentManager fm;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start(0);
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
        // A fresh host activity is built for each test, and only its fragment manager is kept.
        fm = Robolectric.buildActivity(FragmentNavigatorTest.HostActivity.class).setup().get().getSupportFragmentManager();
    }

    @After
    public void tearDown() {
        server.stop();
        BaseApplication.setBaseUrlOverride(null);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds. Each round sleeps 20 ms of real time, then runs only what is already
        // due on the main looper without moving its clock. A condition that never holds fails
        // after about 10 s.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Dialog show(BaseDialogFragment fragment) {
        FragmentNavigator.show(fm, fragment);
        // Idling lets the fragment's dialog be created and shown before the latest dialog is
        // taken.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * One digit per field, with no submit click; the asserts right after typing show that the
     * fourth digit is enough for the PIN to be acted on. "2580" fills 2, 5, 8 and 0.
     */
    static void typePin(Dialog dialog, String pin) {
        int[] digits = {R.id.pinDigit1, R.id.pinDigit2, R.id.pinDigit3, R.id.pinDigit4};
        for (int i = 0; i < 4; i++) {
            ((TextView) dialog.findViewById(digits[i])).setText(pin.substring(i, i + 1));
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aPinIsSetThenUnlocksTheSessionAndAWrongPinIsRefused() {
        // No handler while creating a PIN.
        Dialog setup = show(PinFragment.newInstance(null));
        setup.findViewById(R.id.createPinButton).performClick();
        // The same PIN is typed twice, entry then confirmation, before a PIN exists.
        typePin(setup, "2580");
        typePin(setup, "2580");
        assertTrue(SessionManager.hasPin());
        assertEquals(View.VISIBLE, setup.findViewById(R.id.pinSuccessView).getVisibility());
        setup.findViewById(android.R.id.closeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(setup.isShowing());

        // Marks the session locked before the PIN dialog is shown again with a handler.
        SessionManager.setUnlocked(false);
        List<String> calls = new ArrayList<>();
        Dialog lock = show(PinFragment.newInstance(new ErrorHandler() {
            @Override
            public void refresh() {
                calls.add("unlocked");
            }

            @Override
            public void onLoginRequired() {
                calls.add("login");
            }
        }));
        typePin(lock, "1111");
        // The first wrong PIN leaves 4 attempts, and neither handler method is called.
        assertEquals("Incorrect PIN. 4 Remaining Attempts", text(lock, R.id.pinError));
        assertTrue(calls.isEmpty());
        assertFalse(BaseApplication.getPreferences().getBoolean("sessionUnlocked", false));

        // The right PIN calls refresh only, stores sessionUnlocked as true and closes the dialog.
        typePin(lock, "2580");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("unlocked"), calls);
        assertTrue(BaseApplication.getPreferences().getBoolean("sessionUnlocked", false));
        assertFalse(lock.isShowing());
    }

    @Test
    public void fiveWrongPinsTurnThePinOffAndAskForALogin() {
        // The PIN is set directly, without the setup dialog.
        SessionManager.setPinEnabled(true);
        SessionManager.savePin("2580");
        List<String> calls = new ArrayList<>();
        Dialog lock = show(PinFragment.newInstance(new ErrorHandler() {
            @Override
            public void onLoginRequired() {
                calls.add("login");
            }
        }));
        // Five wrong entries use up every attempt: onLoginRequired is called once and the PIN is
        // removed.
        for (int i = 0; i < 5; i++) {
            typePin(lock, "0000");
        }
        assertEquals(List.of("login"), calls);
        assertFalse(SessionManager.hasPin());
    }

    @Test
    public void aResetIsMailedForAKnownEmailAndRefusedForAnUnknownOne() throws Exception {
        Dialog form = show(ResetPasswordFragment.newInstance(true));
        ((TextView) form.findViewById(R.id.email_field)).setText("nobody@example.com");
        form.findViewById(R.id.submit_button).performClick();
        // Waits until an alert replaces the form as the latest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != form);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("No account was found for that email.", text(alert, android.R.id.message));
        alert.dismiss();
        // An unknown email sends no mail.
        assertEquals(0, server.getStore().logged("mail").size());

        ((TextView) form.findViewById(R.id.email_field)).setText("pat@example.com");
        form.findViewById(R.id.submit_button).performClick();
        // A known email shows the success panel, and one mail is logged to that address.
        waitFor(() -> form.findViewById(R.id.reset_success_panel).getVisibility() == View.VISIBLE);
        assertEquals("pat@example.com", server.getStore().logged("mail").get(0).getAsJsonObject().get("to").getAsString());
    }

    @Test
    public void theIntroPagesFollowTheRoleAndCloseOnTheLastOne() {
        // The role is stored before the intro opens.
        BaseApplication.getPreferences().edit().putString("role", "agent").apply();
        Dialog intro = show(IntroPagerFragment.newInstance());
        TextView next = intro.findViewById(R.id.nextButton);
        next.performClick();
        // Two Next clicks reach the last page, where the button reads "Done" and the
        // tabListHubMember radio is checked; a third click closes the intro.
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Done", next.getText().toString());
        assertTrue(((android.widget.RadioButton) intro.findViewById(R.id.tabListHubMember)).isChecked());
        assertNotSame(View.GONE, intro.findViewById(R.id.pager).getVisibility());
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(intro.isShowing());
    }
}
