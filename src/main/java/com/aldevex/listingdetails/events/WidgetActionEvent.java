/*
 * Carries a widget type, an optional action and the listing between screens as a Parcelable. The
 * listing is attached after construction through setAnnotation. The parcel holds the type ordinal,
 * then the action, then the listing, and the creator reads them back in that same order.
 */
package com.aldevex.listingdetails.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.search.HomeAnnotation;

/** Asks to open a widget's screen or an action (ListingDetailsActionActivity) for a listing. */
public class WidgetActionEvent implements Parcelable {
    private final WidgetType widgetType;
    private final Action action;
    /**
     * Not final because it is set after construction; it stays null until setAnnotation is called.
     */
    private HomeAnnotation listing;

    public WidgetActionEvent(WidgetType widgetType, Action action) {
        this.widgetType = widgetType;
        this.action = action;
    }

    /**
     * An event built from an action alone counts as the Actions widget.
     */
    public WidgetActionEvent(Action action) {
        this(WidgetType.Actions, action);
    }

    public WidgetType getWidgetType() {
        return widgetType;
    }

    public Action getAction() {
        return action;
    }

    public String getUrl() {
        return action != null ? action.getUrl() : null;
    }

    public HomeAnnotation getListing() {
        return listing;
    }

    public void setAnnotation(HomeAnnotation listing) {
        this.listing = listing;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so the reader's WidgetType order must match the writer's.
        dest.writeInt(widgetType.ordinal());
        dest.writeParcelable(action, flags);
        dest.writeParcelable(listing, flags);
    }

    public static final Creator<WidgetActionEvent> CREATOR = new Creator<WidgetActionEvent>() {
        @Override
        public WidgetActionEvent createFromParcel(Parcel in) {
            WidgetActionEvent event = new WidgetActionEvent(WidgetType.values()[in.readInt()],
                    in.readParcelable(Action.class.getClassLoader()));
            // Read last, matching writeToParcel, and set on the field directly because no
            // constructor takes it.
            event.listing = in.readParcelable(HomeAnnotation.class.getClassLoader());
            return event;
        }

        @Override
        public WidgetActionEvent[] newArray(int size) {
            return new WidgetActionEvent[size];
        }
    };
}
