/*
 * Hosts a programmatically created MapView and adapts the maps SDK's GoogleMap to the
 * MraMapFragment contract for markers, polygons, selection and camera control. onCreate builds
 * every collection and starts getMapAsync, onMapReady stores the map and runs setupMap, and a
 * one-shot layout listener then sets isMapReady and tells the listener the fragment is attached.
 * Markers carry per-marker state in parallel maps keyed by Marker.id: the annotation, the favorite
 * flag, the icon size and four icon variants that updateMarkerIcon chooses between. Untagged
 * polygons go to polygons2, while tagged groups go to taggedPolygons and replace any earlier group
 * with the same tag.
 */
package com.aldevex.maps.google

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.aldevex.PropertyDatabase
import com.aldevex.ResourceIds
import com.aldevex.exceptions.PermissionDeniedException
import com.aldevex.fragments.MraMapFragment
import com.aldevex.maps.MapMarker
import com.aldevex.search.Coordinate
import com.aldevex.search.CoordinateRegion
import com.aldevex.search.CoordinateRegionMinMax
import com.aldevex.search.CoordinateRegionPolygon
import com.aldevex.search.HomeAnnotation
import com.aldevex.util.PermissionUtil

import timber.log.Timber

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sin

/**
 * The map callbacks implemented here only fire after setupMap has registered this fragment with
 * the GoogleMap, and OnMapReadyCallback is what delivers that map.
 */
class GoogleMapFragment : MraMapFragment(), GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraChangeListener, OnMapReadyCallback {

    /**
     * Created in onCreate, so touching it earlier throws UninitializedPropertyAccessException; it
     * outlives the fragment's view and is detached in onDestroyView.
     */
    lateinit var mMapView: MapView
    /**
     * Stays null until onMapReady, so methods using let do nothing before then, while those using
     * !! throw.
     */
    private var mMap: GoogleMap? = null
    private var uiSettings: UiSettings? = null

    /**
     * Each marker created by addOrUpdateMarker, scanned linearly by lookups, counts and removals.
     */
    private var mMapMarkers: ArrayList<Marker>? = null
    /**
     * Polygons from drawPolygon, which only onPolygonsCleared removes.
     */
    private var polygons2: ArrayList<Polygon>? = null
    /**
     * Tag to polygon group from drawPolygons, which removeMarkersByTag and onMapReset remove from
     * the map.
     */
    private var taggedPolygons: HashMap<String, List<Polygon>>? = null

    /**
     * Marker id to the annotation object passed in; lookups cast these values to HomeAnnotation.
     */
    private var markerData: HashMap<String, Any?>? = null
    /**
     * Marker id to whether it was added as a favorite, read by selectMarker to pick the icon
     * variant.
     */
    private var favoriteFlags: HashMap<String, Boolean>? = null

    /**
     * When updateMarkerIcon finds an entry for a marker id, the Int value's string form replaces
     * the id as the key into the icon maps.
     */
    private var markerIconResIds: HashMap<String, Int>? = null
    /**
     * Unselected icon per marker id; storeMarker writes the same bitmap into favoriteIcons when
     * the marker is a favorite.
     */
    private var defaultIcons: HashMap<String, BitmapDescriptor>? = null
    private var favoriteIcons: HashMap<String, BitmapDescriptor>? = null
    /**
     * Selected icons, filled by addMarkerInternal into this map or selectedFavoriteIcons depending
     * on the favorite flag.
     */
    private var selectedIcons: HashMap<String, BitmapDescriptor>? = null
    private var selectedFavoriteIcons: HashMap<String, BitmapDescriptor>? = null
    /**
     * Intrinsic size of the source drawable per marker id, which getMarkerBounds needs to turn a
     * map position into a screen rectangle.
     */
    private var iconSizes: HashMap<String, IconSize>? = null

    // The marker that is currently selected
    private var selectedGoogleMarker: Marker? = null

    /**
     * Padding is 10% of the shorter side; for a 1080 by 1920 view that is 108 pixels, truncated to
     * an Int.
     */
    private fun getMarkerPadding(width: Int, height: Int): Int {
        val markerPadding = 0.10
        val padding = min(width, height) * markerPadding
        return padding.toInt()
    }

    /**
     * Called from onMapReady, onActivityCreated and onResume; it does nothing until mMap is set,
     * re-registers the listeners on every call and adds a new one-shot layout listener each time.
     */
    private fun setupMap() {
        mMap?.let { googleMap ->
            if (uiSettings == null) {
                // Captured only once, so scroll and rotate start disabled; setMapScrollEnabled
                // later toggles scrolling through this same object.
                uiSettings = googleMap.uiSettings.also { uiSettings ->
                    uiSettings!!.isScrollGesturesEnabled = false
                    uiSettings!!.isRotateGesturesEnabled = false
                }
            }

            // The adapter needs a Context, so no adapter is set while the fragment has no
            // activity.
            activity?.let {
                googleMap.setInfoWindowAdapter(MarkerInfoWindowAdapter(it))
            }

            googleMap.setOnMapClickListener(this)
            googleMap.setOnMarkerClickListener(this)
            googleMap.setOnInfoWindowClickListener(this)
            googleMap.setOnCameraChangeListener(this)

            // Readiness is reported only after the next layout pass, when the map view has a size
            // that camera bounds and screen projections can use.
            val observer = mMapView.viewTreeObserver
            if (observer != null && observer.isAlive) {
                observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    @SuppressLint("NewApi")
                    @Suppress("DEPRECATION")
                    override fun onGlobalLayout() {
                        // Removing itself makes each registration fire once; isMapReady and
                        // listener are inherited from MraMapFragment.
                        mMapView.viewTreeObserver?.let {
                            it.removeGlobalOnLayoutListener(this)
                        }
                        isMapReady = true
                        listener?.onFragmentAttached(this@GoogleMapFragment)
                    }

                })
            }
        }
    }

    // Returns null if the marker could not be created
    protected fun addOrUpdateMarker(latitude: Double, longitude: Double, annotation: Any?, iconNormal: BitmapDescriptor?, isFavorite: Boolean): Marker? {
        // Reuses an existing marker when its stored annotation equals the new one, otherwise adds
        // a new marker; every stored value must be a HomeAnnotation or null for the cast below to
        // succeed.
        var finalMarker: Marker? = null

        // Run through markers we currently have and see if we already have a pin up
        // for the annotation.  If so, then just update it w/ new info

        mMapMarkers?.let {
            if (it.isNotEmpty()) {
                for (marker in it) {
                    (markerData!![marker.id] as HomeAnnotation?).let { obj ->
                        if (obj != null) {
                            // On a match the marker is only moved and its stored icon and flag
                            // replaced; the visible icon is refreshed by the caller through
                            // updateMarkerIcon.
                            if (obj == annotation) {
                                // Already have a marker for this listing, update it with new value(s)
                                marker.position = LatLng(latitude, longitude)
                                storeMarker(marker, annotation, iconNormal, isFavorite)
                                return marker
                            }
                        }
                    }
                }
            }
        }

        // A new marker needs a ready map, an annotation and an icon; if any is missing the method
        // returns null.
        if (mMap != null && annotation != null && iconNormal != null) {
            val options = MarkerOptions()
                    .position(LatLng(latitude, longitude))
                    .icon(iconNormal)

            // addMarker's result is handled as nullable, and only a non-null marker is tracked.
            finalMarker = mMap!!.addMarker(options)
            finalMarker?.let {
                mMapMarkers!!.add(it)
                storeMarker(it, annotation, iconNormal, isFavorite)
            }
        }

        return finalMarker
    }

    /**
     * Records nothing when normalIcon is null; otherwise it overwrites the icon, annotation and
     * flag for this id.
     */
    private fun storeMarker(marker: Marker, annotation: Any?, normalIcon: BitmapDescriptor?, isFavorite: Boolean) {
        normalIcon?.let {
            defaultIcons!![marker.id] = it
            markerData!![marker.id] = annotation
            favoriteFlags!![marker.id] = isFavorite
            if (isFavorite) {
                favoriteIcons!![marker.id] = it
            }
        }
    }

    override fun getMapView(): View {
        return mMapView
    }

    /**
     * Returns the icon's screen rectangle, anchored bottom-center on the marker position; e.g.
     * point (500,800) with size 40x60 gives left 480, right 520, top 740, bottom 800. Anything
     * other than a GoogleMapMarker, or a marker with no recorded size, yields an all-zero Rect.
     */
    override fun getMarkerBounds(markerData: MapMarker<*>): Rect {
        val rect = Rect()

        if (markerData is GoogleMapMarker) {
            val marker = markerData.marker
            iconSizes!![marker.id]?.let { size ->
                val projection = mMap!!.projection
                val point = projection.toScreenLocation(marker.position)

                rect.left = point.x - size.getWidth() / 2
                rect.right = point.x + (size.getWidth() + 1) / 2
                rect.top = point.y - size.getHeight()
                rect.bottom = point.y

                // Account for perspective
                val pos = mMap!!.cameraPosition
                val halfHeight = (mMapView.height / 2).toDouble()
                // Tilt adjustment: with view height 1600, point.y 400 and tilt 30°, factor =
                // (400-800)/800*0.7*0.5 = -0.175, so a 60 px rect gets top 740-(-10) = 750; at the
                // vertical center the factor is zero.
                val factor = (point.y - halfHeight) / halfHeight * 0.7 * sin(Math.toRadians(pos.tilt.toDouble()))
                rect.top = rect.top - (rect.height() * factor).toInt()
            }
        }

        return rect
    }

    /**
     * Returning true consumes the click, so the map skips its default marker handling and the info
     * window is shown explicitly instead.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        val markerData = this.markerData!![marker.id]
        notifyMarkerSelected(GoogleMapMarker(markerData, marker))
        selectMarker(marker)

        marker.showInfoWindow()

        return true
    }

    /**
     * Copies each coordinate into a LatLng, keeping the order of the list.
     */
    protected fun toLatLngs(region: List<Coordinate>): List<LatLng> {
        val result = ArrayList<LatLng>()
        for (i in 0 until region.size) {
            region[i]?.let { coord ->
                result.add(LatLng(coord.latitude, coord.longitude))
            }
        }

        return result
    }

    /**
     * Counts tracked markers whose position lies inside the visible region; when getVisibleRegion
     * returns null, the count is zero.
     */
    override fun getClusterCount(): Int {
        var total = 0
        val region = getVisibleRegion()
        for (marker in mMapMarkers!!) {
            marker?.position?.let {
                region?.let { rgn ->
                    if (rgn.contains(it.latitude, it.longitude)) {
                        total++
                    }
                }
            }
        }

        return total
    }

    /**
     * Returns null while the map is missing or when the visible bounds have zero latitude or
     * longitude extent.
     */
    override fun getVisibleRegion(): CoordinateRegion? {
        var region: CoordinateRegion? = null

        mMap?.let { googleMap ->
            val proj = googleMap.projection
            val bounds = proj.visibleRegion.latLngBounds

            if (abs(bounds.northeast.latitude - bounds.southwest.latitude) > 0.0 &&
                    abs(bounds.northeast.longitude - bounds.southwest.longitude) > 0.0) {
                region = CoordinateRegionMinMax(bounds.southwest.latitude, bounds.southwest.longitude,
                        bounds.northeast.latitude, bounds.northeast.longitude)
            }
        }

        return region
    }

    /**
     * Returns false before the map exists; otherwise it renders an unselected and a selected
     * bitmap for the drawable's favorite state and reports whether a marker was added or updated.
     */
    override fun addMarkerInternal(latitude: Double, longitude: Double, markerData: Any, icon: Drawable, isFavorite: Boolean): Boolean {
        if (mMap == null) {
            return false
        }

        val defaultMarkerIcon = BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(icon, false, isFavorite))
        val selectedMarkerIcon = BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(icon, true, isFavorite))
        val marker = addOrUpdateMarker(latitude, longitude, markerData, defaultMarkerIcon, isFavorite)
        marker?.let {
            // The size comes from the drawable, not the produced bitmap, and feeds
            // getMarkerBounds.
            iconSizes!![it.id] = IconSize(icon.intrinsicWidth, icon.intrinsicHeight)

            // A selected icon is stored in only one of the two selected maps, so selecting a
            // marker with the other favorite flag finds no icon.
            if (isFavorite) {
                selectedFavoriteIcons!![it.id] = selectedMarkerIcon
            } else {
                selectedIcons!![it.id] = selectedMarkerIcon
            }
            // Passing the current selection keeps a re-added selected marker highlighted instead
            // of resetting it to its normal icon.
            updateMarkerIcon(it, it == selectedGoogleMarker, isFavorite)
        }

        return marker != null
    }

    protected fun selectMarker(marker: Marker?) {
        // The previous selection reverts to its normal or favorite icon before the new one is
        // highlighted. Passing null just clears the visual selection, but it still keeps
        // selectedGoogleMarker.
        if (selectedGoogleMarker != null) {
            // Unselect last marker
            val isFavorite = favoriteFlags!![selectedGoogleMarker!!.id]
            // A missing favorite flag counts as false.
            updateMarkerIcon(selectedGoogleMarker, false, isFavorite != null && isFavorite)
        }

        marker?.let {
            // Check if current marker is in our list of favorites
            var isFavorite = favoriteFlags!![marker.id]
            // The newly selected marker gets the selected variant for its own stored favorite
            // flag.
            updateMarkerIcon(it, true, isFavorite != null && isFavorite)

            // Save for later
            selectedGoogleMarker = it
        }

    }

    /**
     * Chooses, in order of priority, selected+favorite, selected, favorite or default; when the
     * chosen map has no entry for the key, the icon stays as it is.
     */
    protected fun updateMarkerIcon(marker: Marker?, isSelected: Boolean, isFavorite: Boolean) {
        var resStr: String? = null
        marker?.let { mark ->
            mark.id?.let {
                resStr = it
                // Without a resource-id entry, the marker id itself is the lookup key.
                if (markerIconResIds?.containsKey(it) == true) {
                    resStr = markerIconResIds?.get(it)?.toString()
                }
            }

            resStr?.let {
                val md = if (isSelected && isFavorite) {
                    selectedFavoriteIcons?.get(it)
                } else if (isSelected) {
                    selectedIcons?.get(it)
                } else if (isFavorite) {
                    favoriteIcons?.get(it)
                } else {
                    defaultIcons?.get(it)
                }

                // Icon-setting failures are logged and swallowed, so one bad icon does not break
                // selection handling.
                md?.let {
                    try {
                        mark.setIcon(it)
                    } catch (e: Exception) {
                        Timber.e(e)
                    }
                }
            }
        }
    }

    /**
     * Holds the drawable's intrinsic width and height in pixels for getMarkerBounds.
     */
    private class IconSize(private var width: Int, private var height: Int) {
        fun getHeight(): Int {
            return height
        }

        fun getWidth(): Int {
            return width
        }
    }

    // GoogleMap listeners
    override fun onMapReady(googleMap: GoogleMap) {
        // The map must be stored before setupMap, which does nothing while mMap is null.
        mMap = googleMap
        setupMap()
    }

    /**
     * A tap on empty map reports the tapped coordinate to the base class.
     */
    override fun onMapClick(latLng: LatLng) {
        notifyLocationChanged(latLng.latitude, latLng.longitude)
    }

    /**
     * Removes every marker from the map, then empties the marker list, the four icon maps, the
     * annotation map and the resource-id map.
     */
    override fun onMarkersCleared() {
        for (marker in mMapMarkers!!) {
            marker.remove()
        }
        mMapMarkers!!.clear()
        defaultIcons!!.clear()
        favoriteIcons!!.clear()
        selectedIcons!!.clear()
        selectedFavoriteIcons!!.clear()
        markerData!!.clear()
        markerIconResIds!!.clear()
    }

    /**
     * Matches with List.contains, so HomeAnnotation equality decides removal; markers whose data
     * is not a HomeAnnotation are skipped by the safe cast.
     */
    override fun onAnnotationsRemoved(annotationsToRemove: List<HomeAnnotation>) {
        val iter = mMapMarkers!!.iterator()
        var marker: Marker

        while (iter.hasNext()) {
            marker = iter.next()
            val id = marker.id
            val annotation = markerData!![id] as? HomeAnnotation
            annotation?.let { anno ->
                if (annotationsToRemove.contains(anno)) {
                    defaultIcons!!.remove(id)
                    selectedIcons!!.remove(id)
                    markerData!!.remove(id)
                    favoriteFlags!!.remove(id)
                    iconSizes!!.remove(id)
                    marker.remove()
                    // Removing through the iterator is what allows the list to shrink while it is
                    // being traversed.
                    iter.remove()
                }
            }
        }
    }

    /**
     * Only untagged polygons are removed; tagged groups survive.
     */
    override fun onPolygonsCleared() {
        for (polygon in polygons2!!) {
            polygon.remove()
        }

        polygons2!!.clear()
    }

    /**
     * Removes every tagged group from the map and replaces the map with a new empty one.
     */
    override fun onMapReset() {
        for (polys in taggedPolygons!!.values) {
            for (poly in polys) {
                poly.remove()
            }
        }

        taggedPolygons = HashMap()
    }

    /**
     * A linear scan that matches the query against each marker's own annotation or any of the
     * query's clustered annotations; the result wraps the query object rather than the stored
     * annotation.
     */
    override fun findMarker(markerData: Any): MapMarker<*>? {
        return if (markerData is HomeAnnotation) {
            var marker: Marker
            var markerAnnotation: HomeAnnotation

            for (i in mMapMarkers!!.indices) {
                marker = mMapMarkers!![i]
                val obj = this.markerData!![marker.id]
                if (obj != null) {
                    markerAnnotation = obj as HomeAnnotation
                    if (markerData.matchesAnnotation(markerAnnotation, true)) {
                        return GoogleMapMarker(markerData, marker)
                    } else {
                        val associates = markerData.clusteredAnnotations
                        for (i1 in associates.indices) {
                            if (associates[i1].matchesAnnotation(markerAnnotation, true)) {
                                return GoogleMapMarker(markerData, marker)
                            }
                        }
                    }
                }
            }

            null
        } else null
    }

    /**
     * Non-Google markers and null both clear the visual selection only.
     */
    override fun setSelectedMarker(marker: MapMarker<*>?) {
        if (marker == null || marker !is GoogleMapMarker) {
            selectMarker(null)
        } else {
            selectMarker(marker.marker)
        }
    }

    /**
     * A zero span only recenters and leaves zoom unchanged; e.g. center (40,-75) with spans 0.2
     * and 0.4 gives bounds from (39.9,-75.2) to (40.1,-74.8).
     */
    override fun moveMapToRegion(latitude: Double, longitude: Double, latSpan: Double, lonSpan: Double, animate: Boolean, noPadding: Boolean) {
        mMap?.let {
            var update: CameraUpdate? = null
            if (latSpan != 0.0 && lonSpan != 0.0) {
                val southWest = LatLng(latitude - latSpan / 2.0, longitude - lonSpan / 2.0)
                val northEast = LatLng(latitude + latSpan / 2.0, longitude + lonSpan / 2.0)
                val bounds = LatLngBounds(southWest, northEast)

                // The two-argument newLatLngBounds needs a laid-out map, so an explicit size is
                // passed when the view still has zero size.
                if (mMapView.width > 0 && mMapView.height > 0) {
                    update = CameraUpdateFactory.newLatLngBounds(bounds, if (!noPadding)
                        getMarkerPadding(
                                mMapView.width,
                                mMapView.height
                        )
                    else
                        0)
                } else {
                    // requireView throws when the fragment has no view; a parent of zero size
                    // falls back to the screen's pixel size.
                    val parentView = requireView().parent as ViewGroup
                    var width = parentView.width
                    var height = parentView.height
                    if (width == 0 || height == 0) {
                        width = resources.displayMetrics.widthPixels
                        height = resources.displayMetrics.heightPixels
                    }
                    update = CameraUpdateFactory.newLatLngBounds(bounds, width, height, if (!noPadding)
                        getMarkerPadding(
                                width,
                                height
                        )
                    else
                        0)
                }
            } else {
                update = CameraUpdateFactory.newLatLng(LatLng(latitude, longitude))
            }

            update?.let { u ->
                if (animate) {
                    // Animated moves take 1350 ms with no completion callback.
                    it.animateCamera(u, 1350, null)
                } else {
                    it.moveCamera(u)
                }
            }
        }
    }

    /**
     * Satellite mode uses the hybrid map type, which shows labels over imagery.
     */
    override fun onSatelliteModeChanged(enable: Boolean) {
        mMap?.let {
            it.setMapType(if (enable) GoogleMap.MAP_TYPE_HYBRID else GoogleMap.MAP_TYPE_NORMAL)
        }
    }

    /**
     * Returns null before the map is ready; otherwise the projection maps the screen pixel to
     * latitude and longitude.
     */
    override fun pointToCoordinate(point: Point): Coordinate? {
        return mMap?.let {
            val proj = mMap!!.projection
            val latLng = proj.fromScreenLocation(point)
            return Coordinate(latLng.latitude, latLng.longitude)
        }
    }

    override fun onInfoWindowClick(m: Marker) {
        if (m != null && this.listener != null) {
            // Markers with no stored annotation produce no balloon callback.
            val o = markerData!![m.id]
            o?.let {
                this.listener!!.onBalloonClicked(GoogleMapMarker(it, m))
            }
        }
    }

    /**
     * Also removes polygon groups despite the name; an unknown tag does nothing.
     */
    override fun removeMarkersByTag(tag: String) {
        taggedPolygons!![tag]?.let { polys ->
            for (poly in polys) {
                poly.remove()
            }
            taggedPolygons!!.remove(tag)
        }
    }

    /**
     * Adds an untagged polygon with all inner rings as holes; requires a ready map because of the
     * !!.
     */
    override fun drawPolygon(polygon: CoordinateRegionPolygon, strokeWidth: Float, strokeColor: Int, fillColor: Int) {
        val polygonOptions = PolygonOptions()

        for ((latitude, longitude) in polygon.outerRing) {
            val latLng = LatLng(latitude, longitude)
            polygonOptions.add(latLng)
        }

        if (polygon.hasInnerRings()) {
            for (hole in polygon.innerRings) {
                val holePoints = ArrayList<LatLng>()
                for ((latitude, longitude) in hole) {
                    val latLng = LatLng(latitude, longitude)
                    holePoints.add(latLng)
                }

                polygonOptions.addHole(holePoints)
            }
        }

        polygonOptions.strokeColor(strokeColor)
        polygonOptions.fillColor(fillColor)
        polygonOptions.strokeWidth(strokeWidth)

        val addedPolygon = mMap!!.addPolygon(polygonOptions)
        polygons2!!.add(addedPolygon)
    }

    /**
     * Replaces any existing group with this tag; when the map is not ready, an empty group is
     * still stored under the tag.
     */
    override fun drawPolygons(coordinateRegionPolygons: List<CoordinateRegionPolygon>, strokeWidth: Float, strokeColor: Int, fillColor: Int, tag: String) {
        if (taggedPolygons!![tag] != null) {
            removeMarkersByTag(tag)
        }

        val polygons = ArrayList<Polygon>()
        for (polygon in coordinateRegionPolygons) {
            val polygonOptions = PolygonOptions()
            polygonOptions.strokeColor(strokeColor)
            polygonOptions.fillColor(fillColor)
            polygonOptions.strokeWidth(strokeWidth)

            for ((latitude, longitude) in polygon.outerRing) {
                polygonOptions.add(LatLng(latitude, longitude))
            }

            // A ring becomes a hole only when every one of its points lies inside the polygon; one
            // outside point drops the whole ring.
            for (i in 0 until polygon.innerRings.size) {
                val latLngs = toLatLngs(polygon.innerRings[i])
                var contains = true
                for (latLng in latLngs) {
                    if (!polygon.contains(latLng.latitude, latLng.longitude)) {
                        contains = false
                        break
                    }
                }

                if (contains) {
                    polygonOptions.addHole(latLngs)
                }
            }

            mMap?.let {
                polygons.add(it.addPolygon(polygonOptions))
            }
        }

        taggedPolygons!![tag] = polygons
    }

    /**
     * Shifts the camera by pixel distances along the screen axes.
     */
    override fun scrollMapBy(viewX: Int, viewY: Int, animate: Boolean) {
        mMap?.let {
            val update = CameraUpdateFactory.scrollBy(viewX.toFloat(), viewY.toFloat())

            if (animate) {
                it.animateCamera(update)
            } else {
                it.moveCamera(update)
            }
        }
    }

    // Fragment listeners
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Runs setupMap after the activity exists, so the info window adapter can be created when
        // the map was already ready.
        super.onActivityCreated(savedInstanceState)
        setupMap()
    }

    /**
     * The collections must be built here, before getMapAsync, because map callbacks and the base
     * class rely on them through !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Init data members
        mMapMarkers = ArrayList()
        polygons2 = ArrayList()
        taggedPolygons = HashMap()
        markerData = HashMap()
        favoriteFlags = HashMap()
        markerIconResIds = HashMap()
        defaultIcons = HashMap()
        selectedIcons = HashMap()
        favoriteIcons = HashMap()
        selectedFavoriteIcons = HashMap()
        iconSizes = HashMap()

        // Initializes the maps library, such as the bitmap descriptor factory, before any icons
        // are created.
        MapsInitializer.initialize(requireActivity())

        // The MapView is created here rather than inflated, so each lifecycle event below must be
        // forwarded to it by hand.
        mMapView = MapView(activity)
        mMapView.onCreate(savedInstanceState)
        mMapView.getMapAsync(this)
    }

    override fun onDestroy() {
        // The MapView is torn down before the fragment finishes its own destruction.
        mMapView.onDestroy()
        super.onDestroy()
    }

    /**
     * Detaching the long-lived MapView lets a recreated view add it again, since a View can have
     * only one parent.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        (mMapView.parent as ViewGroup?)?.removeView(mMapView)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView.onLowMemory()
    }

    override fun onPause() {
        // Pausing the MapView before the fragment mirrors onResume's reverse order.
        mMapView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        mMapView.onResume()
        // Re-registers listeners and the readiness callback each time the fragment resumes.
        setupMap()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mMapView.onSaveInstanceState(outState)
    }

    /**
     * Has no effect until setupMap has captured uiSettings.
     */
    override fun setMapScrollEnabled(enable: Boolean) {
        uiSettings?.let {
            it.isScrollGesturesEnabled = enable
        }
    }

    /**
     * My-location is enabled only if the permission check passes, otherwise the failure is logged;
     * the built-in location button stays hidden either way.
     */
    override fun setMapInteractive(enable: Boolean) {
        mMap?.let { googleMap ->
            try {
                PermissionUtil.checkPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION)
                googleMap.isMyLocationEnabled = enable
            } catch (e: PermissionDeniedException) {
                Timber.e(e, "Unable to set MyLocationEnabled: ")
            }

            uiSettings!!.isMyLocationButtonEnabled = false
        }
    }

    override fun getOverlayView(): View {
        return mMapView
    }

    override fun clearSelection() {

    }

    /**
     * Reports the visible bounds and zoom only when a listener is set.
     */
    override fun onCameraChange(cameraPosition: CameraPosition) {
        if (listener != null) {
            val proj = mMap!!.projection
            val bounds = proj.visibleRegion.latLngBounds

            notifyRegionChanged(
                    CoordinateRegionMinMax(
                            bounds.southwest.latitude, bounds.southwest.longitude,
                            bounds.northeast.latitude, bounds.northeast.longitude),
                    cameraPosition.zoom)
        }
    }

    /**
     * With getInfoWindow returning null, the map draws its default frame around the view from
     * getInfoContents.
     */
    inner class MarkerInfoWindowAdapter(private val context: Context) : GoogleMap.InfoWindowAdapter {

        private var infoView: View? = null

        override fun getInfoWindow(marker: Marker): View? {
            return null
        }

        /**
         * Inflated once and reused for every marker; nothing here fills it with marker data.
         */
        override fun getInfoContents(marker: Marker): View? {
            if (infoView == null) {
                infoView = LayoutInflater.from(context).inflate(ResourceIds.infoWindowLayout, null)
            }

            return infoView
        }
    }

    companion object {
        private val TAG = GoogleMapFragment::class.java.simpleName

        /**
         * A plain BitmapDrawable is returned unchanged, so its selected and default bitmaps are
         * the same; other drawables are put into the requested state and the resulting current
         * drawable is used.
         */
        protected fun createMarkerBitmap(drawable: Drawable, selected: Boolean, favorite: Boolean): Bitmap {
            return if (drawable is BitmapDrawable) {
                drawable.bitmap
            } else {
                when {
                    selected && favorite -> drawable.setState(intArrayOf(android.R.attr.state_selected, PropertyDatabase.favoriteStateAttr))
                    selected -> drawable.setState(intArrayOf(android.R.attr.state_selected))
                    favorite -> drawable.setState(intArrayOf(PropertyDatabase.favoriteStateAttr))
                    else -> drawable.setState(intArrayOf())
                }

                val selectedDrawable = drawable.current
                return if (selectedDrawable is BitmapDrawable) {
                    selectedDrawable.bitmap
                } else {
                    // Drawn at the drawable's intrinsic size, which must be positive for
                    // createBitmap to succeed.
                    val bitmap = Bitmap.createBitmap(
                            drawable.intrinsicWidth,
                            drawable.intrinsicHeight,
                            Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    drawable.setBounds(0, 0, canvas.width, canvas.height)
                    drawable.draw(canvas)

                    bitmap
                }
            }
        }
    }
}
