package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

/** A place near a listing, of one amenity category (0 coffee, 1 food, 2 fun, 3 schools, 4 shopping). */
public class AmenityData implements Parcelable {
    private final int type;
    private final double latitude;
    private final double longitude;

    public AmenityData(int type, double latitude, double longitude) {
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getType() {
        return type;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Creator<AmenityData> CREATOR = new Creator<AmenityData>() {
        @Override
        public AmenityData createFromParcel(Parcel in) {
            return new AmenityData(in.readInt(), in.readDouble(), in.readDouble());
        }

        @Override
        public AmenityData[] newArray(int size) {
            return new AmenityData[size];
        }
    };
}
