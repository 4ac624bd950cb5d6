/*
 * Robolectric tests of when the app asks for the user's opinion and then for a store review. The
 * tests drive this through stored preference keys, the server's answer and positive actions.
 * Before each test a StubServer is started and set as the app's base URL, and the first launch is
 * marked handled; after each test the server stops and the override is cleared. open() replaces
 * the current map screen and gives it a fresh signal list, so awaitSignals() must follow an open()
 * and counts only that screen's values. Dialogs are checked through ShadowDialog's latest dialog,
 * and the server's store keeps the values it was sent under "askforreview".
 */
package com.aldevex.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.aldevex.BaseApplication;
import com.aldevex.activities.StartActivity;
import com.aldevex.maps.MapProvider;
import com.aldevex.startup.LaunchState;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AskForReviewTest {
    /**
     * One hour in milliseconds: 3,600,000.
     */
    private static final long HOUR = 3600 * 1000L;

    private StubServer server;
    private ActivityController<? extends FragmentActivity> screen;
    private List<Object> signals;

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start(0);
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
        LaunchState.setFirstLaunchHandled(); // the first launch's intro would be the latest dialog
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so that no later test sends requests to this stopped server's URL.
        BaseApplication.setBaseUrlOverride(null);
    }

    /** Closes the last map screen and opens another, watching its review signal from the start. */
    private void open() throws Exception {
        open(MapProvider.createMapIntent(RuntimeEnvironment.getApplication()));
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        // The previous screen, if any, is paused and stopped, so at most one map screen is resumed
        // while the next one's dialogs are checked.
        if (screen != null) screen.pause().stop();
        // The activity class comes from the intent's component, so an intent started by the
        // launcher opens whatever screen it names; the cast is unchecked, hence the suppression.
        Class<? extends FragmentActivity> type = (Class<? extends FragmentActivity>) Class.forName(intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(type, intent).create();
        // Each screen gets its own list, also held in the field, so the counts in awaitSignals
        // start from zero for the screen just opened.
        List<Object> seen = signals = new ArrayList<>();
        // observeForever needs no lifecycle owner, so this observer is attached after create() but
        // before start() and keeps receiving whatever the screen's lifecycle does.
        new ViewModelProvider(screen.get()).get(AskForReviewViewModel.class).getAskForReviewSignal().observeForever(seen::add);
        screen.start().resume().visible();
    }

    /** Waits for the review signal's count-th value: the second comes with the server's answer. */
    private void awaitSignals(int count) throws InterruptedException {
        // This loop runs at most 1000 rounds of idling the main looper and sleeping 10 ms, about
        // ten seconds in all. Idling runs work posted to the main thread, and the sleep gives the
        // server's reply time to arrive.
        for (int i = 0; i < 1000 && signals.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails on too few values and also on more than count, because the loop stops as soon as
        // count is reached.
        assertEquals(count, signals.size());
    }

    private static AlertDialog shownDialog(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return (AlertDialog) dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click runs whatever the button's handler posted to the main thread
        // before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertNoNewDialog(Dialog before) {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Passes when no dialog was created since before, or when the newest one is not showing.
        assertTrue(latest == before || !latest.isShowing());
    }

    @Test
    public void asksForAReviewAfterTheTenthOpenAndAPositiveAction() throws Exception {
        SharedPreferences prefs = BaseApplication.getPreferences();
        // The first launch is set 15 days back with nine opens already counted, so the launcher's
        // setup raises the count to 10.
        prefs.edit().putLong("appLaunchFirstInstanceDate", System.currentTimeMillis() - 15 * 24 * HOUR)
                .putInt("appLaunchCount", 9).apply();
        // the tenth app open: the launcher counts it, the map screen asks the user's opinion
        StartActivity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(10, AskForReviewPrefs.INSTANCE.getLaunchCount());
        // The map screen is opened from the intent the launcher started, not built directly.
        open(shadowOf(launcher).getNextStartedActivity());
        AlertDialog opinion = shownDialog("Are you enjoying the app?");
        // Both signal values arrive before the user answers, so the server's reply is in before
        // the click.
        awaitSignals(2);
        click(opinion, DialogInterface.BUTTON_POSITIVE);
        awaitSignals(3);
        // Two reports reached the server: "unknown" while the opinion was unanswered, then "true"
        // after the positive button.
        assertEquals("[\"unknown\",\"true\"]", server.getStore().logged("askforreview").toString());

        // a positive action (listing details records them) brings the review prompt
        AskForReviewPrefs.recordPositiveActionTaken();
        AlertDialog review = shownDialog("Glad to hear it! Would you rate the app in the store?");
        click(review, DialogInterface.BUTTON_NEGATIVE);
        // Declining the review prompt still stamps the prompt date, which falls within the past
        // hour.
        assertTrue(System.currentTimeMillis() - AskForReviewPrefs.INSTANCE.getLastPromptDate() < HOUR);
    }

    @Test
    public void notNowWaitsADayAndNoIsRemembered() throws Exception {
        SharedPreferences prefs = BaseApplication.getPreferences();
        // The user already likes the app and was last prompted two hours ago, under a day, so a
        // positive action brings no prompt.
        prefs.edit().putString("askForReview_UserLikesApp", "true")
                .putLong("askForReview_LastPromptDate", System.currentTimeMillis() - 2 * HOUR).apply();
        open();
        awaitSignals(2);
        Dialog before = ShadowDialog.getLatestDialog();
        AskForReviewPrefs.recordPositiveActionTaken();
        assertNoNewDialog(before);

        // a day later it asks again; "don't ask again" ends it
        prefs.edit().putLong("askForReview_LastPromptDate", System.currentTimeMillis() - 25 * HOUR).apply();
        open();
        awaitSignals(2);
        AskForReviewPrefs.recordPositiveActionTaken();
        AlertDialog review = shownDialog("Glad to hear it! Would you rate the app in the store?");
        // The neutral button is the "don't ask again" choice and sets the stored flag.
        click(review, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(prefs.getBoolean("askForReview_DontShowAgain", false));
        // With the prompt date at 0, only the flag can hold the prompt back.
        prefs.edit().putLong("askForReview_LastPromptDate", 0).apply();
        open();
        awaitSignals(2);
        AskForReviewPrefs.recordPositiveActionTaken();
        assertNoNewDialog(review);

        // "not really" is kept, and neither prompt comes back
        prefs.edit().clear().putInt("appLaunchCount", 10).putBoolean("firstLaunchHandled", true).apply();
        open();
        click(shownDialog("Are you enjoying the app?"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("false", prefs.getString("askForReview_UserLikesApp", null));
        before = ShadowDialog.getLatestDialog();
        // Zeroing the opinion prompt's date leaves the stored "false" as the only thing that can
        // keep both prompts away.
        prefs.edit().putLong("promptForOpinion_LastPromptDate", 0).apply();
        open();
        awaitSignals(2);
        AskForReviewPrefs.recordPositiveActionTaken();
        assertNoNewDialog(before);
    }

    @Test
    public void noPromptWhenTheServerSaysNo() throws Exception {
        // The server's stored askForReview value is false.
        server.getStore().set("askForReview", new JsonPrimitive(false));
        BaseApplication.getPreferences().edit().putString("askForReview_UserLikesApp", "true").apply();
        open();
        awaitSignals(2);
        // Only one report, "true", is sent because the opinion is already known.
        assertEquals("[\"true\"]", server.getStore().logged("askforreview").toString());
        AskForReviewPrefs.recordPositiveActionTaken();
        // No dialog at all is showing, not merely no new one.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }
}
