/*
 * Checks FragmentNavigator's back stack, back handling and titles, the DatePickerDialogFragment's
 * Cancel and OK results, and the error alert whose neutral button closes a screen or a dialog.
 * HostActivity gives the navigator a container with FragmentNavigator.CONTAINER_ID and turns each
 * ActionBarTitleEvent it receives into the activity title. The tests therefore read the top
 * screen's title through getTitle. Each test builds a fresh host and idles the main looper after
 * steps that post work.
 */
package com.aldevex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.aldevex.R;
import com.aldevex.activities.BaseActivity;
import com.aldevex.events.ActionBarTitleEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FragmentNavigatorTest {

    /** A screen with the fragment container, showing the titles the navigator posts. */
    public static class HostActivity extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            // The navigator places its screens in the view with this id, so the container must
            // carry it.
            container.setId(FragmentNavigator.CONTAINER_ID);
            setContentView(container);
        }

        public void onEventMainThread(ActionBarTitleEvent event) {
            // A resource-based event is resolved through getString; otherwise its text is used as
            // it is, which lets a cleared title come back as null.
            setTitle(event.isResourceBased() ? getString(event.getTitleResId()) : event.getTitle());
        }
    }

    private HostActivity host;
    private FragmentManager fm;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        fm = host.getSupportFragmentManager();
    }

    private String title() {
        // Null-safe, since the title is null once the last screen goes.
        return host.getTitle() == null ? null : host.getTitle().toString();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backStackKeepsTheTitleOfTheScreenOnTop() {
        // The prompt becomes the only back stack entry, and its posted title is "Get started".
        FragmentNavigator.showWithTransition(fm, new ActionPromptFragment());
        assertEquals("Get started", title());
        assertEquals(1, fm.getBackStackEntryCount());

        ContactMethodDialogFragment methods = ContactMethodDialogFragment.createDivider();
        List<String> chosen = new ArrayList<>();
        // Records each value the contact methods screen reports, including null.
        methods.setListener(chosen::add);
        FragmentNavigator.showWithTransition(fm, methods);
        FragmentNavigator.showWithTransition(fm, new DatePickerDialogFragment());
        assertEquals(3, fm.getBackStackEntryCount());
        assertFalse(methods.isAlertDialog());

        // back on the date picker pops it; the contact methods screen takes back and reports null
        assertTrue(FragmentNavigator.handleBackPressed(fm));
        assertEquals(2, fm.getBackStackEntryCount());
        // Back still returns true, but the count stays at 2. The contact methods screen handles
        // back itself and reports null instead of being popped.
        assertTrue(FragmentNavigator.handleBackPressed(fm));
        assertEquals(2, fm.getBackStackEntryCount());
        assertEquals(1, chosen.size());
        assertNull(chosen.get(0));

        FragmentNavigator.showWithTransition(fm, new DatePickerDialogFragment());
        // Popping to the contact methods tag removes that entry as well. Three entries (prompt,
        // methods, picker) drop to one, and the prompt's title returns.
        FragmentNavigator.popBackStackTo(fm, ContactMethodDialogFragment.TAG);
        assertEquals(1, fm.getBackStackEntryCount());
        assertEquals("Get started", title());
        assertFalse(FragmentNavigator.hasFragment(fm, DatePickerDialogFragment.TAG));

        // the prompt's close button acts as back: the last screen goes and the title is cleared
        host.findViewById(R.id.close_button).performClick();
        assertEquals(0, fm.getBackStackEntryCount());
        assertNull(title());
        assertFalse(FragmentNavigator.hasFragment(fm, ActionPromptFragment.TAG));
    }

    @Test
    public void datePickerDeliversTheChosenDayOnOkOnly() {
        DatePickerDialogFragment picker = new DatePickerDialogFragment();
        List<Calendar> chosen = new ArrayList<>();
        picker.setListener((dialog, date) -> chosen.add(date));
        Calendar start = Calendar.getInstance();
        // The picker opens on the preset day, March 5 2024, so its day of month reads 5.
        start.set(2024, Calendar.MARCH, 5);
        picker.setSelectedDate(start.getTime());
        FragmentNavigator.show(fm, picker);
        idle();

        AlertDialog dialog = (AlertDialog) picker.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(5, picker.datePicker.getDayOfMonth());
        // Cancel delivers nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(chosen.isEmpty());

        picker = new DatePickerDialogFragment();
        picker.setListener((d, date) -> chosen.add(date));
        FragmentNavigator.show(fm, picker);
        idle();
        dialog = (AlertDialog) picker.getDialog();
        // A picker without a preset date is moved to June 17 2025. OK then delivers one Calendar
        // with exactly that date and closes the dialog.
        picker.datePicker.updateDate(2025, Calendar.JUNE, 17);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, chosen.size());
        assertEquals(2025, chosen.get(0).get(Calendar.YEAR));
        assertEquals(Calendar.JUNE, chosen.get(0).get(Calendar.MONTH));
        assertEquals(17, chosen.get(0).get(Calendar.DATE));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void errorThatGoesBackClosesTheScreenOrTheDialog() {
        ActionPromptFragment screen = new ActionPromptFragment();
        FragmentNavigator.showWithTransition(fm, screen);
        // With true as the second argument, the alert's neutral button goes back. For a screen,
        // that pops it, leaving no back stack entries.
        screen.showErrorMessage("Could not load", true);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(0, fm.getBackStackEntryCount());
        assertFalse(FragmentNavigator.hasFragment(fm, ActionPromptFragment.TAG));

        DatePickerDialogFragment dialog = new DatePickerDialogFragment();
        FragmentNavigator.show(fm, dialog);
        idle();
        // For a dialog fragment, the same button removes the dialog.
        dialog.showErrorMessage("Could not load", true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(FragmentNavigator.hasFragment(fm, DatePickerDialogFragment.TAG));
    }
}
