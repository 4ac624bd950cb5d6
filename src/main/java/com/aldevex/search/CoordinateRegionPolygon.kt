/*
 * Holds a polygon as an outer ring plus hole rings. A point is inside when the even-odd test
 * passes for the outer ring and fails for every hole. The edges, centre and spans come from the
 * outer ring's bounding box, and a Parcel carries the outer ring, then the hole count, then each
 * hole.
 */
package com.aldevex.search

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import kotlinx.serialization.Serializable

/** A polygon region: its outer ring and its inner rings (holes). */
@Serializable
data class CoordinateRegionPolygon(
    var outerRing: MutableList<Coordinate> = ArrayList(),
    val innerRings: MutableList<MutableList<Coordinate>> = ArrayList(),
) : CoordinateRegion() {

    constructor(capacity: Int) : this(ArrayList(capacity))

    fun addCoordinate(coordinate: Coordinate) = outerRing.add(coordinate)
    fun getCoordinate(index: Int) = outerRing[index]
    fun size() = outerRing.size
    fun getPoints() = outerRing.map { LatLng(it.latitude, it.longitude) }

    fun hasInnerRings() = innerRings.isNotEmpty()
    fun addInnerRing(ring: List<Coordinate>) = innerRings.add(ring.toMutableList())

    /** Inside the outer ring and outside every inner ring. */
    override fun contains(lat: Double, lng: Double) =
        ringContains(outerRing, lat, lng) && innerRings.none { ringContains(it, lat, lng) }

    /**
     * The bounds come from the outer ring alone; an empty ring gives 0.0 for every edge.
     */
    override fun getNorth() = outerRing.maxOfOrNull { it.latitude } ?: 0.0
    override fun getSouth() = outerRing.minOfOrNull { it.latitude } ?: 0.0
    override fun getEast() = outerRing.maxOfOrNull { it.longitude } ?: 0.0
    override fun getWest() = outerRing.minOfOrNull { it.longitude } ?: 0.0
    override fun getCenterLatitude() = (getNorth() + getSouth()) / 2
    override fun getCenterLongitude() = (getEast() + getWest()) / 2
    override fun getLatitudeSpan() = getNorth() - getSouth()
    override fun getLongitudeSpan() = getEast() - getWest()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeTypedList(outerRing)
        dest.writeInt(innerRings.size)
        innerRings.forEach { dest.writeTypedList(it) }
    }

    companion object {
        /** Whether any of the polygons contains the point. */
        @JvmStatic
        fun containsPoint(polygons: List<CoordinateRegionPolygon>, lat: Double, lon: Double) =
            polygons.any { it.contains(lat, lon) }

        // even-odd rule: a ray from the point crosses the ring an odd number of times
        private fun ringContains(ring: List<Coordinate>, lat: Double, lon: Double): Boolean {
            var inside = false
            // j trails i by one vertex and starts at the last one, so the edge from the last point
            // back to the first is tested too.
            var j = ring.size - 1
            for (i in ring.indices) {
                val a = ring[i]
                val b = ring[j]
                // An edge counts only if it straddles the point's latitude, which also keeps the
                // division from hitting zero, and the point must lie west of where the edge
                // crosses that latitude. Example: for the edge from (0,0) to (2,2) and the point
                // (1,0.5), the crossing is at longitude 1, and since 0.5 < 1, inside flips.
                if ((a.latitude > lat) != (b.latitude > lat) &&
                    lon < (b.longitude - a.longitude) * (lat - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                    inside = !inside
                }
                j = i
            }
            return inside
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<CoordinateRegionPolygon> {
            override fun createFromParcel(p: Parcel): CoordinateRegionPolygon {
                val outer = p.createTypedArrayList(Coordinate.CREATOR)!!
                // Reads the hole count that writeToParcel wrote before the holes, then one typed
                // list per hole.
                val inner = MutableList(p.readInt()) { p.createTypedArrayList(Coordinate.CREATOR)!! as MutableList<Coordinate> }
                return CoordinateRegionPolygon(outer, inner)
            }

            override fun newArray(size: Int) = arrayOfNulls<CoordinateRegionPolygon>(size)
        }
    }
}
