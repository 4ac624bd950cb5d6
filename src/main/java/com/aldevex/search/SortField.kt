/*
 * A sort order for search results that Android components can pass to each other as a Parcelable
 * and that kotlinx serialization can store.
 */
package com.aldevex.search

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

/** A sort of search results: a field's name (PropertyField.getName(), or "none") and the order. */
@Serializable
data class SortField(val fieldName: String, val sortOrder: SortOrder) : Parcelable {

    enum class SortOrder { ASCENDING, DESCENDING }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(fieldName)
        // The order is written by its enum name, and createFromParcel reads the two strings back
        // in this same order.
        dest.writeString(sortOrder.name)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SortField> {
            override fun createFromParcel(p: Parcel) = SortField(p.readString()!!, SortOrder.valueOf(p.readString()!!))
            override fun newArray(size: Int) = arrayOfNulls<SortField>(size)
        }
    }
}
