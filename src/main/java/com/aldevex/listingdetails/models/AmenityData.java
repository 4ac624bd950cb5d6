/*
 * An immutable, Parcelable record of one place near a listing: its category code, coordinates and
 * name, as AmenitiesLoader builds them from the amenities JSON.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

/** A place near a listing, of one amenity category (0 coffee, 1 food, 2 fun, 3 schools, 4 shopping). */
public class AmenityData implements Parcelable {
    /**
     * As AmenitiesLoader sets it, this is the place's index in CATEGORIES, from 0 to 4.
     */
    private final int type;
    private final double latitude;
    private final double longitude;
    private final String name;

    public AmenityData(int type, double latitude, double longitude, String name) {
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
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

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go into the parcel in constructor order so the creator can pass each read
        // straight to the constructor. Changing either order would swap latitude and longitude or
        // misread the name.
        dest.writeInt(type);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(name);
    }

    public static final Creator<AmenityData> CREATOR = new Creator<AmenityData>() {
        @Override
        public AmenityData createFromParcel(Parcel in) {
            return new AmenityData(in.readInt(), in.readDouble(), in.readDouble(), in.readString());
        }

        @Override
        public AmenityData[] newArray(int size) {
            return new AmenityData[size];
        }
    };
}
