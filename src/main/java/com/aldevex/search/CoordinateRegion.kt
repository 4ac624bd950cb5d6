package com.aldevex.search

import android.os.Parcelable
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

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

    companion object {
        /**
         * The module is built once, on first access. serializersModule returns that same instance
         * every time.
         */
        private val serialModule by lazy {
            SerializersModule {
                // This block registers no subclasses. Concrete regions need their own subclass
                // entries before they can be encoded or decoded polymorphically.
                polymorphic(CoordinateRegion::class) {}
            }
        }
        internal val serializersModule get() = serialModule
    }
}
