/*
 * Subclasses keep the server's JSONObject as their whole state; writeToParcel stores its text and
 * the creator helper parses that text back and hands it to the subclass's JSON constructor.
 */
package com.aldevex.apis;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.Function;
import java.util.function.IntFunction;

/** A model kept as the server's JSON, parcelled as that JSON's text. */
public abstract class JsonParcelable implements Parcelable {
    protected final JSONObject json;

    protected JsonParcelable(JSONObject json) {
        this.json = json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json.toString());
    }

    /** The CREATOR of a model built from its JSON. */
    protected static <T> Creator<T> creator(Function<JSONObject, T> fromJson, IntFunction<T[]> newArray) {
        return new Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                try {
                    return fromJson.apply(new JSONObject(in.readString()));
                } catch (JSONException e) {
                    // createFromParcel cannot throw a checked exception, so a JSONException from
                    // unreadable text is rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public T[] newArray(int size) {
                return newArray.apply(size);
            }
        };
    }
}
