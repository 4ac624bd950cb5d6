/*
 * Builds the request form in code from constructor flags: a title, an optional radio list of the
 * listing's open house dates, four contact fields and up to three buttons. Radio ids are date
 * index plus one, and both addToCalendar and SendTask get the picked date through
 * getSelectedDateIndex. SendTask copies the fields on the main thread, posts them to the listing's
 * showing URL in the background and shows a toast with the outcome.
 */
package com.aldevex.listingdetails.views;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.R;
import com.aldevex.events.CalendarEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.http.BaseHttpService;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.ResponseStatus;
import com.aldevex.search.HomeAnnotation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The request-a-showing (or request-info) form that slides over the details page: an open house
 * date to pick, contact fields, adding the date to the calendar, and sending the request to the
 * listing's showing URL.
 */
public class RequestInfoView extends LinearLayout {
    private final HomeAnnotation annotation;
    /**
     * When null, no date buttons are built.
     */
    private final List<String> dates;
    private final RadioGroup dateGroup;
    private final EditText name;
    private final EditText email;
    private final EditText phone;
    private final EditText message;

    public RequestInfoView(Context context, HomeAnnotation annotation, boolean showDates, boolean infoOnly,
                           boolean showCalendar, int selectedIndex, boolean showCancel) {
        super(context);
        this.annotation = annotation;
        this.dates = annotation.getOpenHouseDates();
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFFFFFF);
        int padding = getResources().getDimensionPixelSize(R.dimen.listing_widget_padding);
        setPadding(padding, padding, padding, padding);

        TextView title = new TextView(context);
        title.setText(infoOnly ? R.string.listing_request_info : R.string.listing_request_showing);
        title.setTextAppearance(android.R.style.TextAppearance_Medium);
        addView(title);

        dateGroup = new RadioGroup(context);
        // Dates appear only when requested, for showing rather than info requests, and when the
        // listing has some. Otherwise the group is added empty and no date can be picked.
        if (showDates && !infoOnly && dates != null) {
            for (int i = 0; i < dates.size(); i++) {
                RadioButton button = new RadioButton(context);
                // Button ids are index plus one, and getSelectedDateIndex subtracts the one again:
                // the third date gets id 3 and maps back to index 2.
                button.setId(i + 1);
                button.setText(dates.get(i));
                dateGroup.addView(button);
            }
            // An out-of-range preselected index, such as -1 or dates.size(), leaves nothing
            // checked.
            if (selectedIndex >= 0 && selectedIndex < dates.size()) {
                dateGroup.check(selectedIndex + 1);
            }
        }
        addView(dateGroup);

        name = addField(R.string.listing_request_name, InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        email = addField(R.string.listing_request_email, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        phone = addField(R.string.listing_request_phone, InputType.TYPE_CLASS_PHONE);
        message = addField(R.string.listing_request_message, InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        if (showCalendar) {
            addButton(R.string.listing_add_to_calendar).setOnClickListener(v -> addToCalendar());
        }
        addButton(infoOnly ? R.string.listing_request_info : R.string.listing_request_showing)
                .setOnClickListener(v -> new SendTask().execute());
        if (showCancel) {
            // Casts the context to Activity, so this view must be created with an Activity context
            // when showCancel is set.
            addButton(android.R.string.cancel).setOnClickListener(v -> ((Activity) getContext()).onBackPressed());
        }
    }

    private EditText addField(int hint, int inputType) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_TEXT | inputType);
        addView(field);
        return field;
    }

    private Button addButton(int text) {
        Button button = new Button(getContext());
        button.setText(text);
        addView(button);
        return button;
    }

    public int getSelectedDateIndex() {
        // With nothing checked the group reports -1, so this returns -2; callers treat any
        // negative value as no date.
        return dateGroup.getCheckedRadioButtonId() - 1;
    }

    /** The panel's offset as a fraction of its height: 0 in place, 1 below its place. */
    public float getYFraction() {
        // Before layout the height is 0, and this returns 0 rather than NaN or infinity. A height
        // of 400 and a translation of 100 give 0.25.
        return getHeight() > 0 ? getTranslationY() / getHeight() : 0;
    }

    public void setYFraction(float fraction) {
        // While the height is 0, any fraction sets the translation to 0.
        setTranslationY(getHeight() * fraction);
    }

    /** The picked open house, the whole day. */
    private void addToCalendar() {
        int index = getSelectedDateIndex();
        if (index >= 0) {
            try {
                // The date string must start with yyyy-MM-dd; one that fails to parse is ignored.
                // The end is 24 * 3600 * 1000 = 86,400,000 ms after the start.
                Date start = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dates.get(index));
                EventBusManager.post(new CalendarEvent(start, new Date(start.getTime() + 24 * 3600 * 1000L)));
            } catch (java.text.ParseException ignored) {
            }
        }
    }

    class SendTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Filled in onPreExecute on the main thread and read in doInBackground, which AsyncTask
         * runs afterwards.
         */
        final Map<String, String> params = new HashMap<>();

        @Override
        protected void onPreExecute() {
            int index = getSelectedDateIndex();
            params.put("name", name.getText().toString());
            params.put("email", email.getText().toString());
            params.put("phone", phone.getText().toString());
            params.put("message", message.getText().toString());
            // An empty string when no date is picked.
            params.put("date", index >= 0 ? dates.get(index) : "");
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                ResponseStatus status = BaseHttpService.getInstance().request(annotation.getRequestShowingUrl(),
                        params, BaseHttpService.HttpMethod.POST, new ResponseStatusMapper());
                // A null status counts as sent; only a status that reports an error, or an
                // exception, counts as failure.
                return status == null || !status.hasErrorStatus();
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            // Runs on the main thread and picks the toast text only from doInBackground's Boolean.
            Toast.makeText(getContext(), sent ? R.string.listing_request_sent : R.string.listing_request_error, Toast.LENGTH_LONG).show();
        }
    }
}
