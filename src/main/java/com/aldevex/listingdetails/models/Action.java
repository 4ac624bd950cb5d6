/*
 * An immutable, Parcelable listing action made of an int type code, an optional title and a URL.
 * The one-argument and two-argument constructors work out the type from the URL or from the action
 * name and leave the title null. The parcel stores the three fields in constructor order.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A listing action: 2 photo upload, 3 web page, 4 PDF attachment, 7 mortgage request form. Built
 * from the details JSON, or from a URL or named action opened elsewhere.
 */
public class Action implements Parcelable {
    private final int type;
    private final String title;
    private final String url;

    public Action(int type, String title, String url) {
        this.type = type;
        this.title = title;
        this.url = url;
    }

    public Action(String url) {
        this(url.startsWith("photoupload://") ? 2 : url.equals("mortgage-request-form") ? 7 : 3, null, url);
    }

    public Action(String name, String url) {
        // Only the name "pdf-view" gives 4; any other name gives 3.
        this(name.equals("pdf-view") ? 4 : 3, null, url);
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(url);
    }

    public static final Creator<Action> CREATOR = new Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel in) {
            return new Action(in.readInt(), in.readString(), in.readString());
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };
}
