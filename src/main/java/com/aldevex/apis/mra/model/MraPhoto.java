package com.aldevex.apis.mra.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** One photo of a listing as the server's photo options list it. */
public class MraPhoto implements Parcelable {
    private final JSONObject json;

    public MraPhoto(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString("id");
    }

    public String getUrl() {
        return json.optString("url");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json.toString());
    }

    public static final Creator<MraPhoto> CREATOR = new Creator<MraPhoto>() {
        @Override
        public MraPhoto createFromParcel(Parcel in) {
            try {
                return new MraPhoto(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public MraPhoto[] newArray(int size) {
            return new MraPhoto[size];
        }
    };
}
