package com.aldevex.search

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable
import org.json.JSONObject

/** One choice of a configured option list: a label (name), the value sent and stored, a short code. */
@Serializable
class OptionItem @JvmOverloads constructor(
    val name: String?,
    val value: String,
    val code: String? = null,
    val group: String? = null,
    val mappedType: String? = null,
    val index: Int = 0,
    val matchType: MatchType = MatchType.ANY,
) : Parcelable {

    /** How the server matches the items of one group: any of them, or all of them. */
    enum class MatchType { ALL, ANY }

    internal constructor(json: JSONObject, index: Int) : this(
        json.optString("name"), json.optString("value"), json.optString("code", null),
        json.optString("group"), json.optString("mappedType", null), index,
        if (json.optString("matchType").equals("all", true)) MatchType.ALL else MatchType.ANY)

    fun getDisplayName(): String? = name

    fun getLabel(): String? = name

    fun getDisplayText(): String? = name

    /** The "any" choice: no value, or "any". */
    fun isAny() = value.isEmpty() || value.equals("any", true)

    /** Configured options carry no description and none is forced. */
    fun getDescription(): String? = null

    fun isForced() = false

    /** The value as a number (e.g. a day count), 0 if it is none. */
    fun getNumericValue(): Int = value.toIntOrNull() ?: 0

    override fun equals(other: Any?) = other is OptionItem && other.name == name && other.value == value

    override fun hashCode() = (name?.hashCode() ?: 0) * 31 + value.hashCode()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(value)
        dest.writeString(code)
        dest.writeString(group)
        dest.writeString(mappedType)
        dest.writeInt(index)
        dest.writeString(matchType.name)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OptionItem> {
            override fun createFromParcel(p: Parcel) =
                OptionItem(p.readString(), p.readString()!!, p.readString(), p.readString(), p.readString(), p.readInt(),
                    MatchType.valueOf(p.readString()!!))

            override fun newArray(size: Int) = arrayOfNulls<OptionItem>(size)
        }
    }
}
