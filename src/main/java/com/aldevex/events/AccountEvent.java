/*
 * Carries an account step across process and screen boundaries as a Parcelable. The action is
 * fixed at construction, while the status and the declined flag can change afterwards through
 * their setters. writeToParcel and CREATOR must keep the same field order (action, status,
 * declined, annotation) because a parcel is read back by position. VowAccountEvent depends on that
 * order, since it reads these base fields before its own.
 */
package com.aldevex.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.search.HomeAnnotation;

/** An account step (action) and how it stands (status); a user may decline it. */
public class AccountEvent implements Parcelable {
    private final int action;
    private int status;
    /**
     * Starts false and is only changed through setDeclined or when restored from a parcel.
     */
    private boolean declined;
    private HomeAnnotation annotation;

    public AccountEvent(int action, int status) {
        this.action = action;
        this.status = status;
    }

    public AccountEvent(int action, int status, HomeAnnotation annotation) {
        this(action, status);
        this.annotation = annotation;
    }

    public int getAction() {
        return action;
    }

    /** The listing an add (1) or remove (4) step is about; null for other steps. */
    public HomeAnnotation getAnnotation() {
        return annotation;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isDeclined() {
        return declined;
    }

    public void setDeclined(boolean declined) {
        this.declined = declined;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(action);
        dest.writeInt(status);
        // Parcel has no plain boolean write here, so the flag goes out as 1 or 0.
        dest.writeInt(declined ? 1 : 0);
        // A null annotation is written as a null marker and comes back as null from
        // readParcelable.
        dest.writeParcelable(annotation, flags);
    }

    public static final Creator<AccountEvent> CREATOR = new Creator<AccountEvent>() {
        @Override
        public AccountEvent createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readInt is the action and the
            // second is the status, matching the write order.
            AccountEvent event = new AccountEvent(in.readInt(), in.readInt());
            // Only a stored 1 restores true.
            event.declined = in.readInt() == 1;
            event.annotation = in.readParcelable(HomeAnnotation.class.getClassLoader());
            return event;
        }

        @Override
        public AccountEvent[] newArray(int size) {
            return new AccountEvent[size];
        }
    };
}
