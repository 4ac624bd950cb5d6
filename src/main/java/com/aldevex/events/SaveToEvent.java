/*
 * Holds the listing to save together with where it goes, and is Parcelable so it can ride in
 * fragment arguments. The listing is fixed at construction, and the destination fields are filled
 * in later through setters. Until they are set, the ints stay 0 and the strings stay null.
 * writeToParcel and CREATOR use one positional order, so any new field has to be added to both at
 * the same place.
 */
package com.aldevex.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.search.HomeAnnotation;

/**
 * An agent saves a listing somewhere: the picker (carts, contacts) sets where, and posts it back
 * to the listing screen, which does the save.
 */
public class SaveToEvent implements Parcelable {
    private final HomeAnnotation homeAnnotation;
    /**
     * 0 until setType is called, and it survives a round trip through a parcel.
     */
    private int type;
    private String targetId;
    /**
     * MlsContactsFragment sets 4 here and puts the chosen contact's id in associationId before
     * posting the event.
     */
    private int associationType;
    private String associationId;

    public SaveToEvent(HomeAnnotation homeAnnotation) {
        this.homeAnnotation = homeAnnotation;
    }

    public HomeAnnotation getHomeAnnotation() {
        return homeAnnotation;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public int getAssociationType() {
        return associationType;
    }

    public void setAssociationType(int associationType) {
        this.associationType = associationType;
    }

    public String getAssociationId() {
        return associationId;
    }

    public void setAssociationId(String associationId) {
        this.associationId = associationId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(homeAnnotation, flags);
        dest.writeInt(type);
        // writeString accepts null, so an unset target id round-trips as null.
        dest.writeString(targetId);
        dest.writeInt(associationType);
        dest.writeString(associationId);
    }

    public static final Creator<SaveToEvent> CREATOR = new Creator<SaveToEvent>() {
        @Override
        public SaveToEvent createFromParcel(Parcel in) {
            // The annotation is read first because it was written first and because the
            // constructor requires it. The remaining fields are then assigned directly in write
            // order.
            SaveToEvent event = new SaveToEvent(in.readParcelable(HomeAnnotation.class.getClassLoader()));
            event.type = in.readInt();
            event.targetId = in.readString();
            event.associationType = in.readInt();
            event.associationId = in.readString();
            return event;
        }

        @Override
        public SaveToEvent[] newArray(int size) {
            return new SaveToEvent[size];
        }
    };
}
