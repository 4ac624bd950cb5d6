package com.aldevex.search

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

/**
 * A range chosen from a field's option list: each end is an option's numeric value, or open
 * (Int.MIN_VALUE / Int.MAX_VALUE) when no option or a non-numeric one ("any") was chosen.
 */
@Serializable
data class RangeValue(
    val min: Int = Int.MIN_VALUE,
    val max: Int = Int.MAX_VALUE,
    val minLabel: String? = null,
    val maxLabel: String? = null,
) : Parcelable {

    constructor(min: OptionItem?, max: OptionItem?) : this(
        min?.value?.toIntOrNull() ?: Int.MIN_VALUE, max?.value?.toIntOrNull() ?: Int.MAX_VALUE,
        min?.name, max?.name)

    /** Both ends open. */
    val isAny get() = !hasValue()

    /** The chosen labels, e.g. "2+" or "$100K-$200K"; null when both ends are open. */
    val description: String?
        get() = listOfNotNull(minLabel.takeIf { min != Int.MIN_VALUE }, maxLabel.takeIf { max != Int.MAX_VALUE })
            .joinToString("-").ifEmpty { null }

    fun hasValue() = min != Int.MIN_VALUE || max != Int.MAX_VALUE
    fun isUnset() = !hasValue()
    fun getMinValue() = min
    fun getMaxValue() = max
    fun getMinInt() = min
    fun getMaxInt() = max
    fun getMinDouble() = min.toDouble()
    fun getMaxDouble() = max.toDouble()
    fun contains(value: Double) = value >= min && value <= max
    fun getMinString() = min.toString()
    fun getMaxString() = max.toString()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(min)
        dest.writeInt(max)
        dest.writeString(minLabel)
        dest.writeString(maxLabel)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RangeValue> {
            override fun createFromParcel(p: Parcel) = RangeValue(p.readInt(), p.readInt(), p.readString(), p.readString())
            override fun newArray(size: Int) = arrayOfNulls<RangeValue>(size)
        }
    }
}
