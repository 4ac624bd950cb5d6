/*
 * Shows the listing's travel times to each of CommuteTimeManager's places under a title line.
 * createView builds the title and one tappable line, then bind fills that line: a prompt when
 * there are no places, otherwise a loading text. While the loading text shows, an AsyncTask asks
 * the manager for each place's times off the main thread and then swaps in the joined result. The
 * listing's position comes from the shared JSON data, which must hold numeric "latitude" and
 * "longitude".
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.commute.CommuteTimeManager;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The commute times widget: a line that opens the commute times screen, rebound when it returns. It
 * shows the listing's (latitude, longitude) travel times to CommuteTimeManager's places, if any.
 */
public class CommuteTimeWidget extends ListingDetailsWidget {

    /**
     * Package-private, so widgets are made through ListingDetailsWidget.create, which picks this
     * class for the CommuteTime type.
     */
    CommuteTimeWidget(JsonObject data) {
        super(WidgetType.CommuteTime, data);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        LinearLayout view = new LinearLayout(inflater.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        // The title always comes from the titles array by enum ordinal, so that array's order must
        // match WidgetType; a "title" key in the data is ignored here.
        addLine(view, inflater.getContext().getResources().getStringArray(R.array.listing_widget_titles)[type.ordinal()], null)
                .setTextAppearance(android.R.style.TextAppearance_Medium);
        TextView line = addLine(view, "", new WidgetActionEvent(type, null));
        // The fixed id lets the line be found again later and passed back to bind.
        line.setId(R.id.commute_time);
        bind(line);
        return view;
    }

    public void bind(View view) {
        final TextView line = (TextView) view;
        // Copied so the background loop iterates a list that later changes in the manager cannot
        // touch.
        final List<CommuteTime> places = new ArrayList<>(CommuteTimeManager.getInstance().getCommuteTimes());
        line.setText(places.isEmpty() ? R.string.listing_widget_commute : R.string.commute_time_loading);
        if (places.isEmpty()) {
            return;
        }
        final Context context = line.getContext();
        final double latitude = data.get("latitude").getAsDouble();
        final double longitude = data.get("longitude").getAsDouble();
        new AsyncTask<Void, Void, String>() {
            // Runs on a worker thread, so getTimes may block; each place adds a "Name: times"
            // line, joined by newlines with none leading, e.g. "Work: …\nGym: …".
            @Override
            protected String doInBackground(Void... params) {
                StringBuilder text = new StringBuilder();
                for (CommuteTime place : places) {
                    String times = CommuteTimeManager.getInstance().getTimes(context, place, latitude, longitude);
                    text.append(text.length() > 0 ? "\n" : "").append(place.getName()).append(": ").append(times);
                }
                return text.toString();
            }

            // Runs back on the main thread, the only place the TextView may be updated.
            @Override
            protected void onPostExecute(String text) {
                line.setText(text);
            }
        }.execute();
    }
}
