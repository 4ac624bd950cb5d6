/*
 * Checks BaseActivity's shared behaviour through a minimal subclass. The tests cover three things:
 * the app theme is applied, event-bus delivery follows the started state (including a sticky event
 * posted before the screen existed), and an error marked as closing finishes the screen once it is
 * dismissed.
 */
package com.aldevex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;

import com.aldevex.R;
import com.aldevex.events.ActionBarTitleEvent;
import com.aldevex.events.EventBusManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** A screen with a handler, as the app's screens have. */
    public static class TitledActivity extends BaseActivity {
        /**
         * The test reads the title straight after each post without idling, so delivery reaches
         * this method before post returns.
         */
        public void onEventMainThread(ActionBarTitleEvent event) {
            setTitle(event.getTitle());
        }
    }

    @Test
    public void opensWithTheAppThemeAndGetsEventsWhileStarted() {
        ActionBarTitleEvent sticky = new ActionBarTitleEvent("Posted before start");
        // Posted before the screen exists; because it is sticky, it still reaches the screen once
        // the screen registers.
        EventBusManager.postSticky(sticky);
        ActivityController<TitledActivity> controller = Robolectric.buildActivity(TitledActivity.class).setup();
        TitledActivity activity = controller.get();

        TypedValue primary = new TypedValue();
        assertTrue(activity.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true));
        // Resolving with true follows references, so data holds the final colour that is compared
        // with the resource.
        assertEquals(activity.getColor(R.color.primary), primary.data);
        assertEquals("Posted before start", activity.getTitle().toString());

        EventBusManager.post(new ActionBarTitleEvent("Listings"));
        assertEquals("Listings", activity.getTitle().toString());
        // Once stopped, the screen no longer takes events, so the next post leaves the title
        // unchanged.
        controller.pause().stop();
        EventBusManager.post(new ActionBarTitleEvent("Not seen"));
        assertEquals("Listings", activity.getTitle().toString());
        // Removes the sticky event so it does not reach screens in later tests; true confirms it
        // was still being held.
        assertTrue(EventBusManager.removeStickyEvent(sticky));
    }

    @Test
    public void errorThatClosesTheScreenFinishesItOnDismiss() {
        TitledActivity activity = Robolectric.buildActivity(TitledActivity.class).setup().get();
        // true marks this error as one that closes the screen.
        activity.showError("Could not load the listing", true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // The dialog's dismiss listener runs through the main looper, so idle before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
