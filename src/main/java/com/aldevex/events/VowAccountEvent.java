/*
 * Adds the search criteria to an AccountEvent. It is always created with action 0 and status 0,
 * and the outcome is set afterwards through setStatus. Its parcel is the base fields followed by
 * the criteria.
 */
package com.aldevex.events;

import android.os.Parcel;

import com.aldevex.FilterCriteria;

/** The outcome of the VOW account dialog (status 0 done, 1 cancelled) with the search it was asked for. */
public class VowAccountEvent extends AccountEvent {
    private final FilterCriteria criteria;

    public VowAccountEvent(FilterCriteria criteria) {
        // Action and status both start at 0, and only the status is meant to change later.
        super(0, 0);
        this.criteria = criteria;
    }

    public FilterCriteria getCriteria() {
        return criteria;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(criteria, flags);
    }

    public static final Creator<VowAccountEvent> CREATOR = new Creator<VowAccountEvent>() {
        @Override
        public VowAccountEvent createFromParcel(Parcel in) {
            // Reading the base event first consumes action, status, declined and annotation, which
            // leaves the parcel positioned at the criteria. Of those base fields, only status and
            // declined are copied onto the new event.
            AccountEvent base = AccountEvent.CREATOR.createFromParcel(in);
            VowAccountEvent event = new VowAccountEvent(in.readParcelable(FilterCriteria.class.getClassLoader()));
            event.setStatus(base.getStatus());
            event.setDeclined(base.isDeclined());
            return event;
        }

        @Override
        public VowAccountEvent[] newArray(int size) {
            return new VowAccountEvent[size];
        }
    };
}
