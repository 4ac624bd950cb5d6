/*
 * Makes every chat model parcelable as one JSON string written with the shared GSON and read back
 * with it. Each subclass exposes a CREATOR made by creator for its own class.
 */
package com.aldevex.chat.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Array;
import java.util.Date;

/** Chat models travel as the server's JSON, in parcels too; dates are epoch milliseconds. */
public abstract class ChatModel implements Parcelable {

    /**
     * Dates become plain numbers of milliseconds; OnBoardingAction values go through its Adapter,
     * which picks the class by "type".
     */
    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (d, t, c) -> new JsonPrimitive(d.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (j, t, c) -> new Date(j.getAsLong()))
            .registerTypeAdapter(OnBoardingAction.class, new OnBoardingAction.Adapter())
            .create();

    protected static <T> Creator<T> creator(final Class<T> type) {
        return new Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                // Mirrors writeToParcel: a single string holding the whole object.
                return GSON.fromJson(in.readString(), type);
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                // A generic T[] cannot be created directly, so reflection builds an array of the
                // real class.
                return (T[]) Array.newInstance(type, size);
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GSON.toJson(this));
    }
}
