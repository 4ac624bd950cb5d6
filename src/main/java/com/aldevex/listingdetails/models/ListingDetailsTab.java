/*
 * One tab of a details page, its title and ordered widget list, sent between screens as a
 * Parcelable. The title string comes first, then the widgets as a typed list that
 * ListingDetailsWidget.CREATOR reads back.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.listingdetails.widgets.ListingDetailsWidget;

import java.util.List;

/** One tab of a listing's details: a title and its widgets, top to bottom. */
public class ListingDetailsTab implements Parcelable {
    private final String title;
    /**
     * Kept as given, not copied; the parser passes a fresh list for each tab.
     */
    private final List<ListingDetailsWidget> widgets;

    public ListingDetailsTab(String title, List<ListingDetailsWidget> widgets) {
        this.title = title;
        this.widgets = widgets;
    }

    public String getTitle() {
        return title;
    }

    public List<ListingDetailsWidget> getWidgets() {
        return widgets;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeTypedList(widgets);
    }

    public static final Creator<ListingDetailsTab> CREATOR = new Creator<ListingDetailsTab>() {
        @Override
        public ListingDetailsTab createFromParcel(Parcel in) {
            // Reads in the order written, title then widgets, and rebuilds the widgets into a new
            // list.
            return new ListingDetailsTab(in.readString(), in.createTypedArrayList(ListingDetailsWidget.CREATOR));
        }

        @Override
        public ListingDetailsTab[] newArray(int size) {
            return new ListingDetailsTab[size];
        }
    };
}
