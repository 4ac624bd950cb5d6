/*
 * A date-picker dialog in alert mode. Before showing it, the caller sets a listener, a title and
 * an initial date. createContentView puts the minimum date and the initial date on the DatePicker;
 * with no initial date it uses the current date. OK builds a Calendar from the picker's year,
 * month and day and passes it to the listener, while Cancel only closes the dialog. The minimum
 * and selected dates survive recreation as millisecond longs in the saved state, with -1 meaning
 * absent.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.DatePicker;

import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogFragment extends BaseDialogFragment {

    public static final String TAG = DatePickerDialogFragment.class.getSimpleName();

    public interface DateSetListener {
        void onDateSet(DatePickerDialogFragment dialog, Calendar selectedDate);
    }

    private DateSetListener listener;
    private Calendar minDate;
    private Calendar selectedDate;

    protected DatePicker datePicker;

    protected String title4;

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    @Override
    protected void configureDialogBuilder(AlertDialog.Builder builder) {
        // A null click listener on the negative button means Cancel closes the dialog without
        // calling the DateSetListener.
        builder.setNegativeButton(ResourceIds2.cancel, null);
        builder.setPositiveButton(ResourceIds2.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmDate(dialog);
            }
        });
    }

    /**
     * The result starts from Calendar.getInstance(), so it keeps the current time of day and only
     * year, month and day come from the picker. DatePicker months are zero-based, like
     * Calendar.MONTH, so they copy across unchanged. datePicker must already exist, which means
     * createContentView must have run before OK is pressed.
     */
    protected void confirmDate(DialogInterface dialog) {
        if (listener != null) {
            Calendar chosenDate = Calendar.getInstance();
            chosenDate.set(Calendar.YEAR, datePicker.getYear());
            chosenDate.set(Calendar.MONTH, datePicker.getMonth());
            chosenDate.set(Calendar.DATE, datePicker.getDayOfMonth());
            listener.onDateSet(this, chosenDate);
        }
    }

    public void setTitle(String title) {
        title4 = title;
    }

    public void setListener(DateSetListener listener) {
        this.listener = listener;
    }

    /**
     * The millisecond value is read in the default time zone. Only year, month and day of the
     * resulting Calendar reach the picker later.
     */
    public void setSelectedDate(long selectedDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(selectedDate);
        setSelectedDate(cal);
    }

    public void setSelectedDate(Calendar selectedDate) {
        this.selectedDate = selectedDate;
    }

    /**
     * The Date is converted through its millisecond value, so all three overloads end up storing a
     * Calendar.
     */
    public void setSelectedDate(Date selectedDate) {
        setSelectedDate(selectedDate.getTime());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setAlertDialogMode(true);

        if (savedInstanceState != null) {
            // -1 marks a date that was not set. An unset minimum stays unset; an unset selected
            // date defaults to now.
            long minDateVal = savedInstanceState.getLong("min_date");
            if (minDateVal != -1) {
                minDate = Calendar.getInstance();
                minDate.setTimeInMillis(minDateVal);
            }

            long selDateVal = savedInstanceState.getLong("selected_date");
            selectedDate = Calendar.getInstance();
            if (selDateVal != -1) {
                selectedDate.setTimeInMillis(selDateVal);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("min_date", (minDate != null) ? minDate.getTimeInMillis() : -1);
        outState.putLong("selected_date", (selectedDate != null) ? selectedDate.getTimeInMillis() : -1);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        datePicker = (DatePicker) inflater.inflate(ResourceIds.datePicker, container, false);

        // With no date supplied by a setter or by restored state, the picker opens on today's
        // date.
        if (selectedDate == null) {
            selectedDate = Calendar.getInstance();
        }
        if (minDate != null) {
            datePicker.setMinDate(minDate.getTimeInMillis());

            // scroll the calendar away and back so it shows the month of the minimum date
            CalendarView calendarView = datePicker.getCalendarView();
            if (calendarView != null) {
                // The two adds cancel out: +24 months then -24 months lands on the same day of the
                // same month. minDate is therefore unchanged after the calendar has been moved
                // away and back.
                minDate.add(Calendar.MONTH, 24);
                calendarView.setDate(minDate.getTimeInMillis(), false, true);
                minDate.add(Calendar.MONTH, -24);
                calendarView.setDate(minDate.getTimeInMillis(), false, true);
            }
        }

        // Calendar.DATE is the day of the month, which is what updateDate expects as its third
        // argument.
        datePicker.updateDate(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DATE));

        return datePicker;
    }

    @Override
    public int getTabId() {
        return 0;
    }
}
