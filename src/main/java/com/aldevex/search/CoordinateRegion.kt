/*
 * Declares the bounds every region shape must supply and the serializers module that encodes
 * regions polymorphically. Subclasses provide the four edges, containment, center and spans. The
 * min/max getters only map south, north, west and east onto latitude and longitude bounds.
 */
package com.aldevex.search

import android.os.Parcelable
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

@Polymorphic
@Serializable
abstract class CoordinateRegion : Parcelable {

    abstract fun getNorth(): Double
    abstract fun getSouth(): Double
    abstract fun getEast(): Double
    abstract fun getWest(): Double

    abstract fun contains(lat: Double, lng: Double) : Boolean
    abstract fun getCenterLatitude() : Double
    abstract fun getCenterLongitude() : Double

    abstract fun getLatitudeSpan() : Double
    abstract fun getLongitudeSpan() : Double

    fun getMinLatitude() = getSouth()
    fun getMaxLatitude() = getNorth()
    fun getMinLongitude() = getWest()
    fun getMaxLongitude() = getEast()

    companion object {
        private val serialModule by lazy {
            SerializersModule {
                // Every concrete region, so that a criteria holding one encodes and decodes.
                polymorphic(CoordinateRegion::class) {
                    subclass(CoordinateRegionMinMax::class)
                    subclass(CoordinateRegionCenterSpan::class)
                    subclass(CoordinateRegionPolygon::class)
                }
            }
        }
        // Built on first access, and a subclass left out of the list fails to encode or decode as
        // a CoordinateRegion.
        internal val serializersModule get() = serialModule
    }
}
