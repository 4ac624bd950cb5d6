package com.aldevex.listingdetails.widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.google.gson.JsonObject;

/** The commute times widget: a line that opens the commute times screen, rebound when it returns. */
public class CommuteTimeWidget extends ListingDetailsWidget {

    CommuteTimeWidget(JsonObject data) {
        super(WidgetType.CommuteTime, data);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        LinearLayout view = new LinearLayout(inflater.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        addLine(view, inflater.getContext().getResources().getStringArray(R.array.listing_widget_titles)[type.ordinal()], null)
                .setTextAppearance(android.R.style.TextAppearance_Medium);
        TextView line = addLine(view, "", new WidgetActionEvent(type, null));
        line.setId(R.id.commute_time);
        bind(line);
        return view;
    }

    public void bind(View view) {
        ((TextView) view).setText(R.string.listing_widget_commute);
    }
}
