/*
 * Holds a cart, saved search or auto email as an id, name, listing count and kind. Parcelling
 * writes the four fields in a fixed order that the creator reads back in the same order.
 */
package com.aldevex.apis;

import android.os.Parcel;
import android.os.Parcelable;

/** One of an agent's carts (or a contact's saved search or auto email): its id, name and listing count. */
public class MraCartInfo implements Parcelable {

    public enum CartType { Cart, SavedSearch, AutoEmail }

    private final String id;
    private final String name;
    private final int count;
    private final CartType type;

    public MraCartInfo(String id, String name, int count) {
        // Without a kind, the entry is taken to be a cart.
        this(id, name, count, CartType.Cart);
    }

    public MraCartInfo(String id, String name, int count, CartType type) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public CartType getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(count);
        // The kind goes out as its enum constant name, which valueOf turns back into the constant
        // on reading.
        dest.writeString(type.name());
    }

    public static final Creator<MraCartInfo> CREATOR = new Creator<MraCartInfo>() {
        @Override
        public MraCartInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads match the write order of id,
            // name, count and kind.
            return new MraCartInfo(in.readString(), in.readString(), in.readInt(), CartType.valueOf(in.readString()));
        }

        @Override
        public MraCartInfo[] newArray(int size) {
            return new MraCartInfo[size];
        }
    };
}
