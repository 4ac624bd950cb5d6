package com.aldevex.maps

/** A marker on the map and what it stands for (a listing, most often). */
open class MapMarker<T>(val data: T)
