package com.aldevex.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.FilterCriteria;

/** The end of the VOW account step: status 0 agreed (the criteria may be searched), 1 cancelled. */
public class VowAccountEvent implements Parcelable {
    private final FilterCriteria criteria;
    private int status;

    public VowAccountEvent(FilterCriteria criteria) {
        this.criteria = criteria;
    }

    public FilterCriteria getCriteria() {
        return criteria;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(criteria, flags);
        dest.writeInt(status);
    }

    public static final Creator<VowAccountEvent> CREATOR = new Creator<VowAccountEvent>() {
        @Override
        public VowAccountEvent createFromParcel(Parcel in) {
            VowAccountEvent event = new VowAccountEvent(in.readParcelable(FilterCriteria.class.getClassLoader()));
            event.setStatus(in.readInt());
            return event;
        }

        @Override
        public VowAccountEvent[] newArray(int size) {
            return new VowAccountEvent[size];
        }
    };
}
