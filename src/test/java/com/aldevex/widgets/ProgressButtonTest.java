/*
 * Checks ProgressButton's busy state, set through setLoading, setIsLoading or setBusy. While busy,
 * the text is swapped for a message, a running spinner is set as the start drawable and taps are
 * swallowed; turning it off undoes all of this.
 */
package com.aldevex.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Animatable;
import android.view.ContextThemeWrapper;

import com.aldevex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The login, save and share buttons: busy with a message and no second tap, then back as they were. */
@RunWith(RobolectricTestRunner.class)
public class ProgressButtonTest {

    @Test
    public void busyShowsTheMessageAndASpinnerAndTakesNoTaps() {
        ProgressButton button = new ProgressButton(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        button.setText("Log in");
        // A one-slot array lets the lambda count taps.
        int[] taps = {0};
        button.setOnClickListener(v -> taps[0]++);

        button.setLoading(true, "Checking credentials...");
        assertEquals("Checking credentials...", button.getText().toString());
        Object spinner = button.getCompoundDrawablesRelative()[0];
        assertTrue(spinner instanceof Animatable && ((Animatable) spinner).isRunning());
        // While busy, performClick returns false and the listener is not run.
        assertFalse(button.performClick());
        assertEquals(0, taps[0]);

        // Turning it off restores the text from before loading.
        button.setIsLoading(false);
        assertEquals("Log in", button.getText().toString());
        assertNull(button.getCompoundDrawablesRelative()[0]);
        // The spinner drawable that was removed is also stopped.
        assertFalse(((Animatable) spinner).isRunning());
        assertTrue(button.performClick());
        assertEquals(1, taps[0]);

        // a message given with the end of loading replaces the text
        button.setBusy(true, "Connecting...");
        button.setBusy(false, "Login");
        assertEquals("Login", button.getText().toString());
    }
}
