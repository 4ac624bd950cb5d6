package com.aldevex.maps.google

import com.aldevex.maps.MapMarker
import com.google.android.gms.maps.model.Marker

/** A marker of the Google map with its data. */
class GoogleMapMarker(data: Any?, val marker: Marker) : MapMarker<Any?>(data)
