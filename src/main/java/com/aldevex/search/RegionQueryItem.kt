package com.aldevex.search

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable
import org.json.JSONObject

/** A query parameter that a bounded search region carries to the search request (key=value). */
@Serializable
data class RegionQueryItem(val key: String, val value: String?) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        dest.writeString(value)
    }

    companion object {
        /** From {"key": ..., "value": ...}; throws without a key. */
        @JvmStatic
        fun fromJson(json: JSONObject) = RegionQueryItem(json.getString("key"), if (json.isNull("value")) null else json.getString("value"))

        @JvmField
        val CREATOR = object : Parcelable.Creator<RegionQueryItem> {
            override fun createFromParcel(p: Parcel) = RegionQueryItem(p.readString()!!, p.readString())
            override fun newArray(size: Int) = arrayOfNulls<RegionQueryItem>(size)
        }
    }
}
