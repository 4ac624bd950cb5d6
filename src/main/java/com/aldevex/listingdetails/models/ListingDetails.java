/*
 * Holds a parsed details page, a header of four strings plus the list of tabs, and carries it
 * between screens as a Parcelable. Header is not Parcelable itself, so it travels as a
 * four-element string array ahead of the typed tab list. The creator rebuilds it from indexes 0 to
 * 3.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/** A listing's details page as its details JSON gives it: a header and tabs of widgets. */
public class ListingDetails implements Parcelable {
    private final Header header;
    private final List<ListingDetailsTab> tabs;

    public ListingDetails(Header header, List<ListingDetailsTab> tabs) {
        this.header = header;
        this.tabs = tabs;
    }

    public Header getHeader() {
        return header;
    }

    public List<ListingDetailsTab> getTabs() {
        return tabs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The array order title, subtitle, price, status must match the indexes read in
        // createFromParcel; null fields travel as null.
        dest.writeStringArray(new String[] {header.title, header.subtitle, header.price, header.status});
        // Each tab is written by its own ListingDetailsTab.writeToParcel and read back through
        // ListingDetailsTab.CREATOR.
        dest.writeTypedList(tabs);
    }

    public static final Creator<ListingDetails> CREATOR = new Creator<ListingDetails>() {
        @Override
        public ListingDetails createFromParcel(Parcel in) {
            String[] h = in.createStringArray();
            return new ListingDetails(new Header(h[0], h[1], h[2], h[3]), in.createTypedArrayList(ListingDetailsTab.CREATOR));
        }

        @Override
        public ListingDetails[] newArray(int size) {
            return new ListingDetails[size];
        }
    };

    /**
     * Plain strings; ListingDetailsParser fills any the JSON omits with the listing's values.
     */
    public static class Header {
        private final String title;
        private final String subtitle;
        private final String price;
        private final String status;

        public Header(String title, String subtitle, String price, String status) {
            this.title = title;
            this.subtitle = subtitle;
            this.price = price;
            this.status = status;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getPrice() {
            return price;
        }

        public String getStatus() {
            return status;
        }
    }
}
