/*
 * Holds a latitude/longitude pair that can be serialized, parceled and destructured, and measures
 * its distance to an Android Location in meters. Parceling writes latitude and then longitude, and
 * CREATOR reads them back in that order. Equality compares both values exactly.
 */
package com.aldevex.search

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

@Serializable
class Coordinate(val latitude: Double, val longitude: Double) : Parcelable {

    operator fun component1() = latitude
    operator fun component2() = longitude

    fun getLatitudeValue(): Double {
        return this.latitude
    }

    fun getLongitudeValue(): Double {
        return this.longitude
    }

    // Listings carry no altitude: sea level.
    fun getAltitude(): Double = 0.0

    // Spherical law of cosines; the result is in meters.
    fun distanceTo(other: Location): Double {
        val theta = this.longitude - other.longitude
        var dist = sin(Math.toRadians(this.latitude)) *
                sin(Math.toRadians(other.latitude)) +
                cos(Math.toRadians(this.latitude)) * cos(Math.toRadians(other.latitude)) *
                cos(Math.toRadians(theta))
        // Clamping keeps rounding from pushing the cosine past ±1, where acos would return NaN.
        dist = acos(dist.coerceIn(-1.0, 1.0))
        dist = Math.toDegrees(dist)
        // Converts degrees to miles (60 nautical miles per degree, 1.1515 statute miles each) and
        // then to meters, so one degree of latitude comes to about 111,189 m.
        dist *= 60.0 * 1.1515
        dist *= 1609.344

        return dist
    }

    class CoordinateCreator : Parcelable.Creator<Coordinate> {
        override fun createFromParcel(parcel: Parcel): Coordinate {
            // Arguments are evaluated left to right, so the first double read becomes latitude,
            // matching writeToParcel.
            return Coordinate(parcel.readDouble(), parcel.readDouble())
        }

        override fun newArray(size: Int): Array<Coordinate?> {
            return arrayOfNulls(size)
        }

    }

    fun zero(): Double {
        return 0.0
    }

    override fun toString(): String {
        return "($latitude,$longitude)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Coordinate) return false

        // With compareTo, NaN equals NaN and 0.0 differs from -0.0, which matches Double.hashCode
        // below.
        if (latitude.compareTo(other.latitude) != 0) return false
        return longitude.compareTo(other.longitude) == 0
    }

    override fun hashCode(): Int {
        var result = latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        return result
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Coordinate> = CoordinateCreator()
    }
}
