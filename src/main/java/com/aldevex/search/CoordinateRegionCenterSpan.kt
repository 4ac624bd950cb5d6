/*
 * Stores a box as a centre plus full spans and derives each edge by going half a span either way.
 * It writes the four doubles to a Parcel and rebuilds the box from them in the same order.
 */
package com.aldevex.search

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

/** A latitude/longitude box given by its centre and its spans in degrees. */
@Serializable
class CoordinateRegionCenterSpan(
    private val centerLat: Double,
    private val centerLon: Double,
    private val latSpan: Double,
    private val lonSpan: Double,
) : CoordinateRegion() {

    /**
     * Each edge is half a span from the centre: a centre of 40.0 with a span of 2.0 gives north
     * 41.0 and south 39.0.
     */
    override fun getNorth() = centerLat + latSpan / 2
    override fun getSouth() = centerLat - latSpan / 2
    override fun getEast() = centerLon + lonSpan / 2
    override fun getWest() = centerLon - lonSpan / 2

    /**
     * Both ranges are closed, so a point exactly on an edge counts as inside.
     */
    override fun contains(lat: Double, lng: Double) = lat in getSouth()..getNorth() && lng in getWest()..getEast()
    override fun getCenterLatitude() = centerLat
    override fun getCenterLongitude() = centerLon
    override fun getLatitudeSpan() = latSpan
    override fun getLongitudeSpan() = lonSpan

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(centerLat)
        dest.writeDouble(centerLon)
        dest.writeDouble(latSpan)
        dest.writeDouble(lonSpan)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CoordinateRegionCenterSpan> {
            // Reads in the order writeToParcel wrote: centre latitude, centre longitude, then the
            // two spans.
            override fun createFromParcel(p: Parcel) =
                CoordinateRegionCenterSpan(p.readDouble(), p.readDouble(), p.readDouble(), p.readDouble())

            override fun newArray(size: Int) = arrayOfNulls<CoordinateRegionCenterSpan>(size)
        }
    }
}
