/*
 * Base for a map screen: it keeps the map state and controls that do not depend on a map engine,
 * and subclasses supply rendering through the abstract hooks. onCreateView inflates the layout and
 * puts a touch-aware container, holding the subclass overlay, into mapHolder. It also wires
 * buttons that change their selection, post MapEvents and restore state saved by
 * onSaveInstanceState. Price markers pass through two caches to become a StateListDrawable, then
 * addMarker grows coordinateBounds before addMarkerInternal places them. Shapes drawn on the
 * PolygonDrawView become coordinate polygons in the polygons list and are reported to the host,
 * which must implement MapListener. showInfoWindow pans the map to fit the balloon and sets
 * offsetApplied so the next notifyRegionChanged stays silent.
 */
package com.aldevex.fragments

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.SparseArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.aldevex.BaseApplication
import com.aldevex.R
import com.aldevex.analytics.HsAnalytics
import com.aldevex.commute.CommuteTimeManager
import com.aldevex.config.AppConfig
import com.aldevex.events.EventBusManager
import com.aldevex.maps.MapBalloonView
import com.aldevex.maps.MapMarker
import com.aldevex.maps.MapMarkerUtil
import com.aldevex.maps.PolygonDrawView
import com.aldevex.search.Coordinate
import com.aldevex.search.CoordinateRegion
import com.aldevex.search.CoordinateRegionMinMax
import com.aldevex.search.CoordinateRegionPolygon
import com.aldevex.search.HomeAnnotation
import timber.log.Timber

abstract class MraMapFragment : BaseFragment(), PolygonDrawView.OnPolygonDrawnListener {

    /**
     * Set only in onCreateView, and only when the inflated root is a ViewGroup. Members that read
     * it, such as isMyLocationSelected and setupMapButtons, throw
     * UninitializedPropertyAccessException if called before that.
     */
    lateinit var fragmentContainer: ViewGroup
    private var titleText: TextView? = null
    private var overlayContainer: ViewGroup? = null
    private var polygonDrawView: PolygonDrawView? = null
    /**
     * Polygons in map coordinates. onPolygonDrawn and setPolygons fill the list, clearPolygons
     * empties it, and redrawPolygons and zoomToPolygons read it. Because the instance is retained,
     * the list outlives view recreation.
     */
    val polygons = mutableListOf<CoordinateRegionPolygon>()
    /**
     * Base marker bitmaps keyed by computeMarkerKey and filled in createMarkerDrawable. Unlike
     * markerDrawableCache, this cache has no size limit and clearMarkers leaves it untouched.
     */
    private var dynamicMarkers = SparseArray<Bitmap>()
    /**
     * State drawables keyed by createMarkerKey strings. The map holds at most 100 entries: a put
     * that takes it to 101 drops the entry inserted earliest.
     */
    private val markerDrawableCache = MaxSizeHashMap<String, StateListDrawable>(100)
    private var balloonView: MapBalloonView? = null
    private var settings: AppConfig? = null
    private var typeface: Typeface? = null
    private var markerScale = 1.0f
    private var mapListener: MapListener? = null
    /**
     * Set by showInfoWindow and cleared by hideInfoWindow; the balloon click listener reports this
     * marker to the host.
     */
    var selectedMarker: MapMarker<*>? = null
        private set
    /**
     * Running min/max box of the added marker positions. expandBounds grows it, clearMarkers and
     * removeAnnotations reset it to null, and zoomToBounds reads it.
     */
    private var coordinateBounds: CoordinateRegionMinMax? = null
    private var layoutResId = 0
    private var defaultLatSpan = 0.0
    private var defaultLonSpan = 0.0
    private var satelliteEnabled = false
    /**
     * Reset to false by moveToRegion and set to true when a finger touches the map.
     * notifyRegionChanged passes it to onRegionChanged, so the listener can tell user moves from
     * programmatic ones.
     */
    protected var suppressPadding = false
    var isMapReady = false
    var isInDrawMode = false
        protected set
    /**
     * Set when showInfoWindow pans the map itself. The next notifyRegionChanged then skips the
     * listener once and clears the flag.
     */
    private var offsetApplied = false
    protected val listener: MapListener?
        get() = mapListener
    private var mapView: TouchableMapView? = null
    val isSatelliteSelected: Boolean
        get() = satelliteEnabled

    /**
     * Keeps the resource colour's RGB and forces alpha to 200 of 255; the fill colour follows the
     * same pattern with alpha 50. The colour is rebuilt on every read, so an attached activity is
     * required.
     */
    private val drawColor: Int
        get() = Color.argb(200, Color.red(ContextCompat.getColor(activity!!, R.color.map_draw_tool)), Color.green(ContextCompat.getColor(activity!!, R.color.map_draw_tool)), Color.blue(ContextCompat.getColor(activity!!, R.color.map_draw_tool)))

    private val fillColor: Int
        get() = Color.argb(50, Color.red(ContextCompat.getColor(activity!!, R.color.map_draw_tool_fill)), Color.green(ContextCompat.getColor(activity!!, R.color.map_draw_tool_fill)), Color.blue(ContextCompat.getColor(activity!!, R.color.map_draw_tool_fill)))

    private val strokeColor: Int
        get() = Color.argb(200, Color.red(ContextCompat.getColor(activity!!, R.color.map_draw_tool_stroke)), Color.green(ContextCompat.getColor(activity!!, R.color.map_draw_tool_stroke)), Color.blue(ContextCompat.getColor(activity!!, R.color.map_draw_tool_stroke)))

    /**
     * Callbacks the host activity must provide. onAttach casts the host to this interface and only
     * logs when the cast fails, which leaves listener null so the notify methods do nothing.
     */
    interface MapListener {
        fun onMapTouched()
        fun onRegionChanged(region: CoordinateRegion, zoomLevel: Float, suppressPadding: Boolean)
        fun onLocationChanged(latitude: Double, longitude: Double)
        fun onFragmentAttached(fragment: MraMapFragment)
        fun onMarkerSelected(marker: MapMarker<*>)
        fun onBalloonClicked(marker: MapMarker<*>)
        fun onPolygonAdded(polygon: CoordinateRegionPolygon)
    }

    override fun getTabletThemeResId(): Int {
        return R.id.map_fragment_container
    }

    override fun getPhoneThemeResId(): Int {
        return R.id.map_fragment_container
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        try {
            mapListener = activity as MapListener
        } catch (e: ClassCastException) {
            Timber.e("Parent activity must implement MapListener interface")
        }

    }

    override fun onAttach(activity: Context) {
        super.onAttach(activity)
        try {
            mapListener = activity as MapListener
        } catch (e: ClassCastException) {
            Timber.e("Parent activity must implement MapListener interface")
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = AppConfig.getInstance()
        // Fallback spans that zoomToBounds uses when a marker box has zero height or width. The
        // value is 0.03 when the config has none.
        defaultLatSpan = settings!!.getDouble("mraMapSearchLatitudeSpan", 0.03)
        defaultLonSpan = settings!!.getDouble("mraMapSearchLongitudeSpan", 0.03)
        layoutResId = R.layout.mra_map_fragment
        // Keeps this instance across configuration changes, so fields such as polygons and the
        // caches survive while the views are rebuilt.
        setRetainInstance(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(layoutResId, container, false)
        (view as? ViewGroup)?.let { it ->
            fragmentContainer = it
            // Custom container whose touch handling hides the balloon. It receives the subclass
            // overlay and is inserted at index 0 of mapHolder, so the holder's other children draw
            // above it.
            mapView = context?.let { TouchableMapView(it) }
            val fontName = settings!!.getString("mraCustomFont")
            // The font named by mraCustomFont is loaded from assets/fonts, with a bundled default
            // otherwise. It is used when drawing text onto marker bitmaps.
            if (!TextUtils.isEmpty(fontName)) {
                typeface = Typeface.createFromAsset(activity!!.assets, "fonts/$fontName")
            } else {
                typeface = Typeface.createFromAsset(activity!!.assets, "fonts/Avenir-Roman.otf")
            }

            getOverlayView()?.let { overlay ->
                // Place overlay in top-left corner by default
                val overlayParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                overlayParams.gravity = Gravity.TOP or Gravity.START
                mapView?.addView(overlay, overlayParams)
            }
            val mapViewParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            mapViewParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            val mapHolder = fragmentContainer.findViewById<View>(R.id.mapHolder) as? ViewGroup
            mapHolder?.addView(mapView, 0, mapViewParams)
            balloonView = createBalloonView(fragmentContainer)
            overlayContainer = fragmentContainer.findViewById<View>(R.id.mapOverlays) as? ViewGroup
            titleText = fragmentContainer.findViewById<View>(R.id.mapTitle) as? TextView
            // Kept hidden until startDrawing; this fragment receives the finished shapes through
            // onPolygonDrawn.
            polygonDrawView = fragmentContainer.findViewById<View>(R.id.polygon_draw_view) as PolygonDrawView
            polygonDrawView?.let {
                it.setOnPolygonDrawnListener(this)
                it.visibility = View.GONE
            }
            // The saved bundle lets the buttons restore their selection from the keys written by
            // onSaveInstanceState.
            setupMapButtons(savedInstanceState)
            fragmentContainer.findViewById<View>(R.id.map_legend)?.let {
                it.setOnLongClickListener(InfoLongClickListener)
                it.setOnClickListener(InfoClickListener)
            }
            return fragmentContainer
        }
        // Reached only when the layout root is not a ViewGroup, in which case the fragment has no
        // view.
        return null
    }

    protected abstract fun getMapView(): View

    override fun onDestroyView() {
        // Hiding first clears the selected marker and notifies the listener while the views still
        // exist.
        hideInfoWindow()
        fragmentContainer.removeAllViews()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // setupMapButtons reads these keys back when the view is recreated. The commute time value
        // comes from the manager rather than from the button.
        outState.putBoolean("drawToolSelected", isDrawToolSelected)
        outState.putBoolean("satelliteSelected", satelliteEnabled)
        outState.putBoolean("myLocationSelected", isMyLocationSelected)
        outState.putBoolean("commuteTimeSelected", CommuteTimeManager.getInstance().isCommuteTimeEnabled())
    }

    val isDrawToolSelected: Boolean
        get() {
            // Reads the button's selected state from the current view; returns false when there is
            // no view or no draw button.
            view?.let {
                val drawToolButton = it.findViewById<View>(R.id.maps_draw_tool)
                return drawToolButton != null && drawToolButton.isSelected
            }
            return false
        }

    val hasSelectedMarker: Boolean
        get() = selectedMarker != null

    val isMyLocationSelected: Boolean
        get() {
            val view = fragmentContainer.findViewById<View>(R.id.maps_my_location)
            return view != null && view.isSelected
        }

    fun setupMapButtons(savedInstanceState: Bundle?) {
        val satelliteButton = fragmentContainer.findViewById<View>(R.id.mapSatellite)
        satelliteButton?.let {
            val map = this
            // Restores satellite mode through setSatelliteMode, which also runs the subclass hook,
            // before the toggle is wired.
            setSatelliteMode(it, savedInstanceState != null && savedInstanceState.getBoolean("satelliteSelected"))
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val oldSate = map.isSatelliteSelected
                    map.setSatelliteMode(v, !oldSate)
                    EventBusManager.post(MapEvent(v, EventType.Satellite))
                    HsAnalytics.trackEvent("map", "switch map views", if (oldSate) "to street" else "to satellite")
                }
            })
        }
        val commuteTimeButton = fragmentContainer.findViewById<View>(R.id.mapCommuteTime)
        commuteTimeButton?.let {
            // The button is shown only if either commute provider is enabled in config; otherwise
            // it is hidden and gets no click listener.
            if (settings!!.getBoolean("mraEnableCommuteTimeInrix") || settings!!.getBoolean("mraEnableCommuteTimeWalkScore")) {
                it.isSelected = savedInstanceState != null && savedInstanceState.getBoolean("commuteTimeSelected")
                it.visibility = View.VISIBLE
                it.setOnClickListener(CommuteTimeClickListener)
            } else {
                it.visibility = View.GONE
            }
        }
        val myLocationButton = fragmentContainer.findViewById<View>(R.id.maps_my_location)
        myLocationButton?.let {
            val map = this
            this.setMyLocationSelected(savedInstanceState != null && savedInstanceState.getBoolean("myLocationSelected"))
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The new state is derived from the button's current selection, so each tap
                    // flips tracking on or off.
                    map.setLocationTracking(v, !it.isSelected)
                    EventBusManager.post(MapEvent(v, EventType.MyLocation))
                    HsAnalytics.trackEvent("search", "select current location", "from map location icon")
                }
            })
        }
        val drawToolButton = fragmentContainer.findViewById<View>(R.id.maps_draw_tool)
        drawToolButton?.let {
            if (settings!!.getBoolean("mraEnableDrawingTool")) {
                val map = this
                it.setSelected(savedInstanceState != null && savedInstanceState.getBoolean("drawToolSelected"))
                // With the drawing flag on, the button is still hidden unless chat is enabled or
                // the app forces the tool on. Its restored selection is applied either way.
                it.setVisibility(if (settings!!.getBoolean("mraEnableChat") || BaseApplication.isDrawToolAlwaysEnabled()) View.VISIBLE else View.GONE)
                it.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        map.setViewSelected(v, !it.isSelected)
                        EventBusManager.post(MapEvent(v, EventType.DrawTool))
                        // Checked after setViewSelected, so analytics fire only when the tap
                        // turned the tool on.
                        if (it.isSelected) {
                            HsAnalytics.trackEvent("draw tool", "open circle draw")
                        }
                    }
                })
            } else {
                it.setVisibility(View.GONE)
            }
        }
    }

    fun setMyLocationSelected(locationTracking: Boolean) {
        fragmentContainer.findViewById<View>(R.id.maps_my_location)?.let {
            setLocationTracking(it, locationTracking)
        }
    }

    fun setLocationTracking(view: View?, locationTracking: Boolean) {
        if (view != null) {
            // Both selected and pressed are set so the button shows its active look; a null view
            // is ignored.
            view.isSelected = locationTracking
            view.isPressed = locationTracking
        }
    }

    fun setSatelliteSelected(isSelected: Boolean) {
        view?.let {
            val commuteTimeButton = it.findViewById<View>(R.id.mapCommuteTime)
            commuteTimeButton?.isSelected = isSelected
        }
    }

    fun setDrawToolSelected(selected: Boolean) {
        view?.let {
            val drawToolButton = it.findViewById<View>(R.id.maps_draw_tool)
            this.setViewSelected(drawToolButton, selected)
        }
    }

    fun setViewSelected(view: View?, selected: Boolean) {
        if (view != null) {
            view.isSelected = selected
        }
    }

    fun startDrawing() {
        // Shows the draw view with multiple polygons allowed, using the colours from the getters
        // above; stopDrawing clears and hides it again.
        this.configureDrawView(true, drawColor, strokeColor, fillColor)
    }

    fun configureDrawView(allowMultiple: Boolean, drawColor: Int, strokeColor: Int, fillColor: Int) {
        polygonDrawView?.let {
            it.visibility = View.VISIBLE
            it.setAllowMultiplePolygons(allowMultiple)
            it.setDrawStrokeColor(drawColor)
            it.setPolygonStrokeColor(strokeColor)
            it.setPolygonFillColor(fillColor)
        }
    }

    override fun onPolygonDrawn(points: List<Point>) {
        // Each screen point is converted through the subclass pointToCoordinate, and points that
        // give null are skipped, so the stored polygon may have fewer coordinates than points. The
        // polygon is added to polygons before the listener hears of it.
        val polygon = CoordinateRegionPolygon(points.size)
        for (point in points) {
            val coordinate = pointToCoordinate(point)
            if (coordinate != null) {
                polygon.addCoordinate(coordinate)
            }
        }
        polygons.add(polygon)
        listener?.onPolygonAdded(polygon)
    }

    fun stopDrawing() {
        polygonDrawView?.let {
            it.clearPolygons()
            it.visibility = View.GONE
        }
    }

    fun moveToRegion(latitude: Double, longitude: Double, latSpan: Double = 0.0, lonSpan: Double = 0.0, animate: Boolean = false, noPadding: Boolean = false) {
        // Programmatic moves mark padding as not user driven, and any open balloon is closed
        // before the subclass moves the map.
        suppressPadding = false
        hideInfoWindow()
        moveMapToRegion(latitude, longitude, latSpan, lonSpan, animate, noPadding)
    }

    fun moveToRegionPadded(latitude: Double, longitude: Double, latSpan: Double, lonSpan: Double) {
        moveToRegion(latitude, longitude, latSpan, lonSpan, true, false)
    }

    fun moveToRegionUnpadded(latitude: Double, longitude: Double, latSpan: Double, lonSpan: Double) {
        moveToRegion(latitude, longitude, latSpan, lonSpan, true, true)
    }

    protected abstract fun moveMapToRegion(latitude: Double, longitude: Double, latSpan: Double, lonSpan: Double, animate: Boolean, noPadding: Boolean)

    abstract fun getVisibleRegion(): CoordinateRegion?

    fun zoomToBounds() {
        val region = coordinateBounds
        if (region != null) {
            var centerLatitude = region.getCenterLatitude()
            var centerLongitude = region.getCenterLongitude()
            var latitudeSpan = region.getLatitudeSpan()
            var longitudeSpan = region.getLongitudeSpan()

            // A span of 0 is replaced by the config default (0.03 unless set), so the padded move
            // gets a non-zero region around a lone point.
            if (latitudeSpan == 0.0)
                latitudeSpan = defaultLatSpan
            if (longitudeSpan == 0.0)
                longitudeSpan = defaultLonSpan
            moveToRegionPadded(centerLatitude, centerLongitude, latitudeSpan, longitudeSpan)
        }
    }

    fun zoomToPolygons() {
        // This local box shadows the field, so zooming to polygons leaves the marker box
        // untouched. Example: coordinates (10, 20) and (12, 18) give latitudes 10 to 12 and
        // longitudes 18 to 20.
        var coordinateBounds: CoordinateRegionMinMax? = null

        for (polygon in polygons) {
            var n = polygon.size()
            for (i in 0 until n) {
                val coordinate = polygon.getCoordinate(i)
                var latitude = coordinate.latitude
                var longitude = coordinate.longitude
                if (coordinateBounds == null) {
                    coordinateBounds = CoordinateRegionMinMax(latitude, longitude, latitude, longitude)
                } else {
                    if (latitude < coordinateBounds.getMinLatitude())
                        coordinateBounds.setMinLatitude(latitude)
                    if (latitude > coordinateBounds.getMaxLatitude())
                        coordinateBounds.setMaxLatitude(latitude)
                    if (longitude < coordinateBounds.getMinLongitude())
                        coordinateBounds.setMinLongitude(longitude)
                    if (longitude > coordinateBounds.getMaxLongitude())
                        coordinateBounds.setMaxLongitude(longitude)
                }
            }
        }

        // The box is null when there are no polygons or every polygon is empty, and the map then
        // does not move.
        if (coordinateBounds != null) {
            var centerLatitude = coordinateBounds.getCenterLatitude()
            var centerLongitude = coordinateBounds.getCenterLongitude()
            var latitudeSpan = coordinateBounds.getLatitudeSpan()
            var longitudeSpan = coordinateBounds.getLongitudeSpan()
            moveToRegionPadded(centerLatitude, centerLongitude, latitudeSpan, longitudeSpan)
        }
    }

    protected fun notifyRegionChanged(coordinateRegion: CoordinateRegion, zoomLevel: Float) {
        // When showInfoWindow has panned the map, that one region change is not reported; the flag
        // is cleared after every call either way.
        if (!offsetApplied && listener != null) {
            listener!!.onRegionChanged(coordinateRegion, zoomLevel, suppressPadding)
        }
        offsetApplied = false
    }

    protected fun notifyLocationChanged(latitude: Double, longitude: Double) {
        listener?.onLocationChanged(latitude, longitude)
    }

    protected fun notifyMarkerSelected(marker: MapMarker<*>) {
        listener?.onMarkerSelected(marker)
    }

    fun addMarker(latitude: Double, longitude: Double, markerData: Any, icon: Drawable, isFavorite: Boolean): Boolean {
        // Every marker grows the bounds that zoomToBounds uses before the subclass places it; the
        // subclass result is returned unchanged.
        expandBounds(latitude, longitude)
        return addMarkerInternal(latitude, longitude, markerData, icon, isFavorite)
    }

    protected abstract fun addMarkerInternal(latitude: Double, longitude: Double, markerData: Any, icon: Drawable, isFavorite: Boolean): Boolean

    fun refreshMarker(annotation: HomeAnnotation, text: String, markerColor: Int, isMiniPin: Boolean, previouslySelected: Boolean) {
        // Drops the cached drawable for this look and then removes the annotation from the map,
        // which also resets the marker bounds. A later addPriceMarker with the same look then
        // builds a new drawable.
        val key = createMarkerKey(markerColor, annotation, text, isMiniPin, previouslySelected)
        markerDrawableCache.remove(key)
        var refreshList = mutableListOf<HomeAnnotation>()
        refreshList.add(annotation)
        removeAnnotations(refreshList)
    }

    /**
     * Example: colour 255, text $300K, a HomeAnnotation with status Active, mini pin false and
     * previously selected true give 255|$300K|Active|false|true. Marker data of any other type
     * leaves the status field empty.
     */
    protected fun createMarkerKey(markerColor: Int, markerData: Any, text: String, isMiniPin: Boolean, previouslySelected: Boolean): String {
        val sb = StringBuilder().append(markerColor.toString() + "|")
        val key = sb.append(text).append("|")
            .append(if (markerData is HomeAnnotation) markerData.getThemedStatus() else "")
            .append("|").append(isMiniPin)
            .append("|").append(previouslySelected)
        return key.toString()
    }

    protected fun expandBounds(latitude: Double, longitude: Double) {
        // The first point sets a zero-size box, and later points widen only the sides they pass.
        // Example: (5, 5) then (3, 7) gives latitudes 3 to 5 and longitudes 5 to 7.
        if (coordinateBounds == null) {
            coordinateBounds = CoordinateRegionMinMax(latitude, longitude, latitude, longitude)
        } else {
            if (latitude < coordinateBounds!!.getMinLatitude())
                coordinateBounds!!.setMinLatitude(latitude)
            if (latitude > coordinateBounds!!.getMaxLatitude())
                coordinateBounds!!.setMaxLatitude(latitude)
            if (longitude < coordinateBounds!!.getMinLongitude())
                coordinateBounds!!.setMinLongitude(longitude)
            if (longitude > coordinateBounds!!.getMaxLongitude())
                coordinateBounds!!.setMaxLongitude(longitude)
        }
    }

    fun addPriceMarker(latitude: Double, longitude: Double, markerData: Any,
                       text: String, markerColor: Int, markerTextColor: Int, badgeColor: Int,
                       isFavorite: Boolean, showPrice: Boolean, isMiniPin: Boolean, previouslySelected: Boolean
    ): Boolean {

        // markerData must be a HomeAnnotation; any other type throws ClassCastException.
        val annotation = markerData as HomeAnnotation
        val count = annotation.getClusterSize()
        val cluster = count > 0
        var updatedText = text
        // Clusters show their size instead of the price, capped at 5+: a size of 3 shows 3 and a
        // size of 8 shows 5+.
        if (cluster) {
            updatedText = if (count > 5) "5+" else count.toString() + ""
        }
        val key = this.createMarkerKey(markerColor, markerData, updatedText, isMiniPin, previouslySelected)
        var defaultState = markerDrawableCache.get(key)
        if (defaultState == null) {
            val icon = createMarkerDrawable(annotation, updatedText, markerColor, markerTextColor, badgeColor, isFavorite, false, showPrice, cluster, isMiniPin, previouslySelected)
            // The highlighted icon uses a fixed colour, is drawn with isSelected true and never
            // carries the previously-selected look.
            val selectIcon = createMarkerDrawable(annotation, updatedText, 0xFFFBFBFB.toInt(), markerTextColor, badgeColor, isFavorite, true, showPrice, cluster, isMiniPin, false)

            defaultState = StateListDrawable()
            // StateListDrawable uses the first state set that matches, so the empty set, which
            // matches everything, comes last as the unselected fallback.
            defaultState.addState(intArrayOf(android.R.attr.state_selected), selectIcon)
            defaultState.addState(intArrayOf(android.R.attr.state_focused), selectIcon)
            defaultState.addState(intArrayOf(android.R.attr.state_pressed), selectIcon)
            defaultState.addState(intArrayOf(), icon)
            markerDrawableCache.put(key, defaultState)
        }
        return this.addMarker(latitude, longitude, markerData, defaultState, isFavorite)
    }

    protected fun createMarkerDrawable(annotation: HomeAnnotation, text: String, markerColor: Int,
                                       markerTextColor: Int, badgeColor: Int, isFavorite: Boolean, isSelected: Boolean,
                                       showPrice: Boolean, isCluster: Boolean, isMiniPin: Boolean, previouslySelected: Boolean): BitmapDrawable {
        val resources = resources
        // The base bitmap is shared through dynamicMarkers. When prices are hidden the text is
        // drawn into that bitmap, which is why computeMarkerKey then includes the text.
        val key = computeMarkerKey(markerColor, text, showPrice, isMiniPin, previouslySelected)
        var markerBitmap: Bitmap
        if (dynamicMarkers.get(key) != null) {
            markerBitmap = dynamicMarkers.get(key)
        } else {
            markerBitmap = MapMarkerUtil.getDynamicMarker(resources, markerColor, isMiniPin, previouslySelected)
            if (!showPrice) {
                markerBitmap = MapMarkerUtil.drawTextOnMarker(markerBitmap, text.uppercase(), markerTextColor, isSelected, typeface, false, resources.displayMetrics.density)
            }
            dynamicMarkers.put(key, markerBitmap)
        }

        val scale = resources.displayMetrics.density
        // Clusters and full-size price markers are drawn from the cached base. Mini pins and
        // markers with hidden prices wrap the cached bitmap directly.
        if (isCluster) {
            return BitmapDrawable(resources, MapMarkerUtil.drawClusterMarker(markerBitmap, text, typeface, isMiniPin, scale))
        } else if (!isMiniPin && showPrice) {
            var result = MapMarkerUtil.drawPriceMarker(markerBitmap, text, markerTextColor, isSelected, typeface, scale)
            var result2: Bitmap? = null
            // At most one badge is added. Favourite takes precedence; otherwise only active or
            // contingent listings get a badge, open house first, then new or price reduced for
            // active listings only.
            if (isFavorite) {
                result2 = MapMarkerUtil.addBadge(result, MapMarkerUtil.Badge.Favorite, badgeColor, scale)
            } else if (annotation.isActive || annotation.isContingent) {
                if (annotation.hasOpenHouse()) {
                    result2 = MapMarkerUtil.addBadge(result, MapMarkerUtil.Badge.OpenHouse, badgeColor, scale)
                } else if (annotation.isNewListing && annotation.isActive) {
                    result2 = MapMarkerUtil.addBadge(result, MapMarkerUtil.Badge.New, badgeColor, scale)
                } else if (annotation.isPriceReduced && annotation.isActive) {
                    result2 = MapMarkerUtil.addBadge(result, MapMarkerUtil.Badge.PriceReduced, badgeColor, scale)
                }
            }
            // When a badge was added, the unbadged price bitmap is recycled and replaced by the
            // badged one.
            if (result2 != null) {
                result.recycle()
                result = result2
            }
            return BitmapDrawable(resources, result)
        } else {
            return BitmapDrawable(resources, markerBitmap)
        }
    }

    protected fun computeMarkerKey(markerColor: Int, text: String, hasDynamicText: Boolean, isMiniPin: Boolean, previouslySelected: Boolean): Int {
        var key = 0;
        var int1 = if (previouslySelected) 1 else 0;
        // With price text or a mini pin, the key is the colour plus 1 for a mini pin plus 2 if
        // previously selected; colour 100, mini and previously selected give 103. Otherwise it is
        // the colour plus the text's hash plus 1 if previously selected.
        if (hasDynamicText || isMiniPin) {
            key = markerColor
            key = key + (if (isMiniPin) 1 else 0)
            key = key + 2 * int1
        } else {
            key = markerColor + text.hashCode() + int1
        }
        return key
    }

    abstract fun removeMarkersByTag(tag: String)

    fun clearMarkers() {
        // Clears the drawable cache and bounds before the subclass removes its markers;
        // dynamicMarkers keeps its bitmaps.
        markerDrawableCache.clear();
        coordinateBounds = null;
        onMarkersCleared();
    }

    protected abstract fun onMarkersCleared()

    fun removeAnnotations(annotationsToRemove: List<HomeAnnotation>) {
        // The bounds are dropped rather than shrunk, so zoomToBounds does nothing until another
        // marker is added.
        coordinateBounds = null;
        onAnnotationsRemoved(annotationsToRemove)
    }

    protected abstract fun onAnnotationsRemoved(annotationsToRemove: List<HomeAnnotation>)

    abstract fun drawPolygon(polygon: CoordinateRegionPolygon, strokeWidth: Float, strokeColor: Int, fillColor: Int)

    abstract fun drawPolygons(coordinateRegionPolygon: List<CoordinateRegionPolygon>, strokeWidth: Float, strokeColor: Int, fillColor: Int, tag: String)

    fun clearPolygons() {
        polygons.clear();
        onPolygonsCleared();
    }

    protected abstract fun onPolygonsCleared()

    fun redrawPolygons() {
        var res = resources
        // Draws each stored polygon with the dimension-based stroke width and the stroke and fill
        // colours above.
        for (polygon in polygons) {
            this.drawPolygon(polygon, res.getDimension(R.dimen.polygon_stroke_size), strokeColor, fillColor)
        }
    }

    protected abstract fun getMarkerBounds(markerData: MapMarker<*>): Rect

    fun reloadMap() {
        onMapReset()
    }

    protected abstract fun onMapReset()

    protected abstract fun onSatelliteModeChanged(enable: Boolean)

    fun setSatelliteMode(view: View?, enable: Boolean) {
        this.satelliteEnabled = enable
        if (view != null) {
            view.setSelected(enable)
        }
        onSatelliteModeChanged(enable)
    }

    fun setPolygons(polygons: MutableList<CoordinateRegionPolygon>) {
        // clearPolygons runs the subclass hook first. This method only stores the new polygons;
        // redrawPolygons draws them.
        this.clearPolygons()
        this.polygons.addAll(polygons)
    }

    protected fun createBalloonView(fragmentView: View): MapBalloonView {
        // The layout must contain balloonView, or the !! throws. Clicks report the marker selected
        // at click time and do nothing when none is selected.
        var balloon = fragmentView.findViewById<MapBalloonView>(R.id.balloonView)!!
        balloon.isClickable = true
        balloon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val marker = this@MraMapFragment.selectedMarker
                var l = listener
                if (l != null && marker != null) {
                    l.onBalloonClicked(marker)
                }
            }

        })
        return balloon
    }

    protected fun calculateBalloonRect(balloonView: MapBalloonView, mapWidth: Int, mapHeight: Int, markerBounds: Rect): Rect {
        var rect = Rect()
        // The balloon is measured within the map size, centred over the marker and clamped
        // horizontally, and its top sits one balloon height above the marker top. Example: a
        // 1080-wide map, a 400x200 balloon, and a marker with centre x 50 and top 300 give left 0,
        // right 400, top 100, bottom 300.
        balloonView.measure(View.MeasureSpec.makeMeasureSpec(mapWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(mapHeight, View.MeasureSpec.AT_MOST))
        val balloonHeight = balloonView.measuredHeight
        val balloonWidth = balloonView.measuredWidth
        rect.left = Math.min(Math.max(markerBounds.centerX() - balloonWidth / 2, 0), mapWidth - balloonWidth)
        rect.right = rect.left + balloonWidth
        rect.top = markerBounds.bottom - markerBounds.height() - balloonHeight
        rect.bottom = rect.top + balloonHeight
        return rect
    }

    fun panMap(panX: Int, panY: Int) {
        scrollMapBy(panX, panY, true)
    }

    protected abstract fun pointToCoordinate(point: Point): Coordinate?

    fun showInfoWindow(markerData: MapMarker<*>?, infoView: View?) {
        // Does nothing unless the balloon, marker, content and an attached activity are all
        // present. It also skips the work when the same marker is already shown with the same
        // content.
        if (balloonView != null && markerData != null && infoView != null && activity != null && isAdded) {
            if (selectedMarker !== markerData || balloonView!!.visibility != View.VISIBLE || balloonView!!.contentView !== infoView) {
                balloonView!!.contentView = infoView

                val map = getMapView()
                var contentWidth = map.width
                var contentHeight = map.height
                var markerBounds = this.getMarkerBounds(markerData)
                var panX = 0;
                var panY = 0;
                // Pans by the distance the marker lies outside the map. Example: a right edge of
                // 1100 on a 1080-wide map gives panX 20, and the bounds are then shifted back by
                // that amount to match the moved map.
                if (markerBounds.left < 0) {
                    panX = markerBounds.left
                } else if (markerBounds.right >= contentWidth) {
                    panX = markerBounds.right - contentWidth
                }
                if (markerBounds.top < 0) {
                    panY = markerBounds.top
                } else if (markerBounds.bottom >= contentHeight) {
                    panY = markerBounds.bottom - contentHeight
                }


                var balloonOnTop = false
                if (panX != 0 || panY != 0) {
                    this.panMap(panX, panY)
                    markerBounds.offset(-panX, -panY)
                    offsetApplied = true
                }
                var balloonRect = calculateBalloonRect(balloonView!!, contentWidth, contentHeight, markerBounds)
                val pointerOffset = resources.getDimension(R.dimen.pointerHeight).toInt()
                val titlebarHeight = resources.getDimension(R.dimen.titlebar_height).toInt()
                // If the balloon would overlap the title bar, it moves below the marker with its
                // pointer on top, but only when it still fits above the map's bottom edge.
                if (balloonRect.top < titlebarHeight) {
                    if (markerBounds.bottom + balloonView!!.measuredHeight < contentHeight) {
                        balloonRect.offsetTo(balloonRect.left, markerBounds.bottom)
                        balloonView!!.setPointerPosition(MapBalloonView.PointerPosition.TOP, markerBounds.centerX() - pointerOffset - balloonRect.left)
                        balloonOnTop = true;
                    }
                }
                // Otherwise the pointer sits at the bottom under the marker centre. A balloon that
                // still starts above the map top pans the map by that overflow and is pinned at 0.
                if (!balloonOnTop) {
                    balloonView!!.setPointerPosition(MapBalloonView.PointerPosition.BOTTOM, markerBounds.centerX() - pointerOffset - balloonRect.left)
                    if (balloonRect.top < 0) {
                        this.panMap(0, balloonRect.top)
                        balloonRect.offsetTo(balloonRect.left, 0)
                        offsetApplied = true;
                    }
                }
                // The balloon is positioned by its margins, so its parent must give it margin
                // layout params; they are reassigned only when the position changed.
                var previousParams = balloonView!!.layoutParams as ViewGroup.MarginLayoutParams
                if (previousParams.leftMargin != balloonRect.left || previousParams.topMargin != balloonRect.top) {
                    previousParams.setMargins(balloonRect.left, balloonRect.top, 0, 0)
                    balloonView!!.layoutParams = previousParams
                }
                balloonView!!.visibility = View.VISIBLE
                selectedMarker = markerData
            }
        }
    }

    fun hideInfoWindow(notify: Boolean = true) {
        // Clears both the field and the subclass selection. With notify left at true, the listener
        // also receives onMapTouched.
        balloonView?.let {
            it.visibility = View.INVISIBLE
        }
        selectedMarker = null
        setSelectedMarker(null)
        var l = listener
        if (l != null && notify) {
            l.onMapTouched()
        }
    }

    fun hideMarkerInfoWindows() {
        this.hideInfoWindow()
    }

    abstract fun clearSelection()

    abstract fun findMarker(markerData: Any): MapMarker<*>?

    abstract fun setSelectedMarker(marker: MapMarker<*>?)

    abstract fun scrollMapBy(x: Int, y: Int, animate: Boolean)

    protected abstract fun getOverlayView(): View?

    abstract fun setMapInteractive(enable: Boolean)

    abstract fun setMapScrollEnabled(enable: Boolean)

    abstract fun getClusterCount(): Int

    class MapEvent @JvmOverloads constructor(view: View?, type: EventType, longPress: Boolean = false) {

        val type: EventType = type
        val view: View? = view
        val isLongPress: Boolean = longPress

    }

    enum class EventType {
        CommuteTime, DrawTool, Info, MyLocation, Satellite
    }

    inner class MaxSizeHashMap<K, V>(private val maxSize: Int) : LinkedHashMap<K, V>() {

        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>): Boolean {
            // Runs after each put on this insertion-ordered map, so the entry inserted earliest is
            // removed once the size exceeds maxSize.
            return size > maxSize
        }
    }

    inner class TouchableMapView(context: Context) : FrameLayout(context) {

        /**
         * On each finger down, the balloon is hidden, padding is marked as user driven and the
         * listener is told before the event reaches the map; other actions pass straight through.
         */
        override fun dispatchTouchEvent(event: MotionEvent): Boolean = when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                hideInfoWindow()
                suppressPadding = true
                listener?.onMapTouched()
                super.dispatchTouchEvent(event)
            }
            else -> super.dispatchTouchEvent(event)
        }
    }

    companion object {
        private val TAG = MraMapFragment::class.java.simpleName
        val tag: String
            get() = TAG
    }
}
