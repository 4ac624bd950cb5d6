package com.aldevex.search

/** A bounded search's region: its GeoJSON, the query items it adds to searches, its polygons. */
class SearchResult(
    val geoJsonData: String?,
    val queryItems: MutableList<RegionQueryItem>?,
    val polygonRegions: MutableList<CoordinateRegionPolygon>?,
)
