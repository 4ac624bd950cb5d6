/*
 * Holds one listing-details widget as its type and raw JSON and turns it into views. create is the
 * factory: it returns CommuteTimeWidget for that type and this class for every other. createView
 * stacks a title line and type-specific lines read from JSON keys, and addLine gives any line that
 * carries an event a link colour and a tap handler that posts that event to the bus. Parceling
 * stores the type's ordinal and the JSON text, and reading goes back through create so the right
 * subclass is restored.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.events.EventBusManager;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.OpenHouseDateEvent;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * One widget of a details tab, kept as its JSON: a titled block of lines. Open house dates ask for
 * a showing, actions, the mortgage calculator and the map open their screens through the event bus.
 */
public class ListingDetailsWidget implements Parcelable {
    /**
     * Package-private so CommuteTimeWidget can read the type and JSON directly.
     */
    final WidgetType type;
    final JsonObject data;

    ListingDetailsWidget(WidgetType type, JsonObject data) {
        this.type = type;
        this.data = data;
    }

    public static ListingDetailsWidget create(WidgetType type, JsonObject data) {
        return type == WidgetType.CommuteTime ? new CommuteTimeWidget(data) : new ListingDetailsWidget(type, data);
    }

    public WidgetType getType() {
        return type;
    }

    public View createView(LayoutInflater inflater) {
        Context context = inflater.getContext();
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        // A "title" key in the JSON wins; otherwise the titles array is indexed by enum ordinal,
        // so its order must match WidgetType.
        String title = data.has("title") ? data.get("title").getAsString()
                : context.getResources().getStringArray(R.array.listing_widget_titles)[type.ordinal()];
        addLine(view, title, null).setTextAppearance(android.R.style.TextAppearance_Medium);
        switch (type) {
            case Summary:
                // Summary rows come from "items", each drawn as "label: value".
                for (JsonElement e : data.getAsJsonArray("items")) {
                    JsonObject item = e.getAsJsonObject();
                    addLine(view, item.get("label").getAsString() + ": " + item.get("value").getAsString(), null);
                }
                break;
            case Remarks:
            case Disclosure:
                addLine(view, data.get("text").getAsString(), null);
                break;
            case Features:
                for (JsonElement e : data.getAsJsonArray("values")) {
                    addLine(view, "\u2022 " + e.getAsString(), null);
                }
                break;
            case OpenHouse:
                // Each date's event carries its position in the "dates" array, counting from 0.
                int index = 0;
                for (JsonElement e : data.getAsJsonArray("dates")) {
                    addLine(view, e.getAsString(), new OpenHouseDateEvent(index++));
                }
                break;
            case MortgageCalc:
                addLine(view, context.getString(R.string.listing_widget_mortgage), new WidgetActionEvent(type, null));
                break;
            case Map:
                // The coordinates are shown as their JSON text; the tap event carries an Action of
                // type 0 with no title and the "amenitiesUrl" as its URL.
                addLine(view, data.get("latitude").getAsString() + ", " + data.get("longitude").getAsString(),
                        new WidgetActionEvent(type, new Action(0, null, data.get("amenitiesUrl").getAsString())));
                break;
            case Actions:
                for (JsonElement e : data.getAsJsonArray("actions")) {
                    JsonObject a = e.getAsJsonObject();
                    Action action = new Action(a.get("type").getAsInt(), a.get("title").getAsString(),
                            a.has("url") && !a.get("url").isJsonNull() ? a.get("url").getAsString() : null);
                    addLine(view, action.getTitle(), new WidgetActionEvent(type, action));
                }
                break;
            // Any other type shows only its title.
            default:
                break;
        }
        return view;
    }

    /** A line of text; tapping it posts the event, when there is one. */
    TextView addLine(LinearLayout parent, String text, final Object event) {
        // Vertical padding is half the horizontal padding, e.g. a 16 px dimen gives 16 left and
        // right, 8 top and bottom.
        TextView line = new TextView(parent.getContext());
        line.setText(text);
        int padding = parent.getResources().getDimensionPixelSize(R.dimen.listing_widget_padding);
        line.setPadding(padding, padding / 2, padding, padding / 2);
        if (event != null) {
            line.setTextColor(parent.getResources().getColor(R.color.listing_widget_link, null));
            // The event object is captured once, so each tap posts the same instance.
            line.setOnClickListener(v -> EventBusManager.post(event));
        }
        parent.addView(line);
        return line;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so reading depends on WidgetType keeping the same order.
        dest.writeInt(type.ordinal());
        dest.writeString(data.toString());
    }

    public static final Creator<ListingDetailsWidget> CREATOR = new Creator<ListingDetailsWidget>() {
        @Override
        public ListingDetailsWidget createFromParcel(Parcel in) {
            // Reads happen in write order: the ordinal first, then the JSON text, which is parsed
            // back into an object.
            return create(WidgetType.values()[in.readInt()], JsonParser.parseString(in.readString()).getAsJsonObject());
        }

        @Override
        public ListingDetailsWidget[] newArray(int size) {
            return new ListingDetailsWidget[size];
        }
    };
}
