/*
 * Stores a box by its corner bounds, which the setters can change after construction. The centre
 * and spans are worked out again on every call, and the bounds travel through a Parcel as four
 * doubles.
 */
package com.aldevex.search

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

/** A latitude/longitude box. */
@Serializable
class CoordinateRegionMinMax(
    private var minLat: Double,
    private var minLon: Double,
    private var maxLat: Double,
    private var maxLon: Double,
) : CoordinateRegion() {

    override fun getNorth() = maxLat
    override fun getSouth() = minLat
    override fun getEast() = maxLon
    override fun getWest() = minLon
    /**
     * The setters change the box in place, so a centre, span or contains result read earlier may
     * no longer match.
     */
    fun setMinLatitude(value: Double) { minLat = value }
    fun setMaxLatitude(value: Double) { maxLat = value }
    fun setMinLongitude(value: Double) { minLon = value }
    fun setMaxLongitude(value: Double) { maxLon = value }

    override fun contains(lat: Double, lng: Double) = lat in minLat..maxLat && lng in minLon..maxLon
    /**
     * The centre is the midpoint of the bounds: latitudes 30.0 and 34.0 give 32.0, with a span of
     * 4.0.
     */
    override fun getCenterLatitude() = (minLat + maxLat) / 2
    override fun getCenterLongitude() = (minLon + maxLon) / 2
    override fun getLatitudeSpan() = maxLat - minLat
    override fun getLongitudeSpan() = maxLon - minLon

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(minLat)
        dest.writeDouble(minLon)
        dest.writeDouble(maxLat)
        dest.writeDouble(maxLon)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CoordinateRegionMinMax> {
            // The constructor's argument order matches the write order: min latitude, min
            // longitude, max latitude, max longitude.
            override fun createFromParcel(p: Parcel) =
                CoordinateRegionMinMax(p.readDouble(), p.readDouble(), p.readDouble(), p.readDouble())

            override fun newArray(size: Int) = arrayOfNulls<CoordinateRegionMinMax>(size)
        }
    }
}
