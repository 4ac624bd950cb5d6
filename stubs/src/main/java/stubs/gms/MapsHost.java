// Stand-in for the Google Play services maps host (the renderer play-services-maps loads from the Play services app).
package stubs.gms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.internal.maps.zzw;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.internal.IMapViewDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzaj;
import com.google.android.gms.maps.internal.zzal;
import com.google.android.gms.maps.internal.zzap;
import com.google.android.gms.maps.internal.zzar;
import com.google.android.gms.maps.internal.zzbz;
import com.google.android.gms.maps.internal.zzc;
import com.google.android.gms.maps.internal.zze;
import com.google.android.gms.maps.internal.zzl;
import com.google.android.gms.maps.internal.zzn;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the library's calls to the host: maps keep their markers, polygons and camera, project them in
 * Web Mercator and draw them plainly; taps and drags on a map's view reach the map's listeners as on a device.
 * {@link #install()} puts it where the library looks for the loaded host.
 */
public final class MapsHost {
    private static final List<StandInMap> maps = new ArrayList<>();

    public static void install() {
        try {
            java.lang.reflect.Field host = zzbz.class.getDeclaredField("zzcl");
            host.setAccessible(true);
            host.set(null, proxy(zze.class, MapsHost::creator));
            maps.clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The newest map made by the host, or null. */
    public static StandInMap current() {
        return maps.isEmpty() ? null : maps.get(maps.size() - 1);
    }

    private static Object creator(Object p, Method m, Object[] a) {
        switch (m.getName()) {
            case "zza":
                return a.length == 2 && m.getParameterTypes()[1] == GoogleMapOptions.class
                        ? proxy(IMapViewDelegate.class, new StandInMap(ObjectWrapper.unwrap((IObjectWrapper) a[0]), (GoogleMapOptions) a[1])::lifecycle) : null;
            case "zzc":
                return proxy(IMapFragmentDelegate.class, new StandInMap(ObjectWrapper.unwrap((IObjectWrapper) a[0]), null)::lifecycle);
            case "zzd":
                return StreetViewHost.fragment(ObjectWrapper.unwrap((IObjectWrapper) a[0]));
            case "zze": // camera updates are kept as (name, arguments) until a map applies them
                return proxy(ICameraUpdateFactoryDelegate.class, (q, u, b) -> u.getReturnType() == IObjectWrapper.class
                        ? ObjectWrapper.wrap(new Object[]{u.getName(), b}) : dflt(q, u, b));
            case "zzf": // bitmap descriptors: the bitmap itself, or null for a default marker
                return proxy(com.google.android.gms.internal.maps.zze.class, (q, u, b) -> u.getReturnType() == IObjectWrapper.class
                        ? ObjectWrapper.wrap(b != null && b.length == 1 && b[0] instanceof Bitmap ? b[0] : null) : dflt(q, u, b));
        }
        return dflt(p, m, a);
    }

    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    static Object dflt(Object p, Method m, Object[] a) {
        switch (m.getName()) {
            case "equals": return p == a[0];
            case "hashCode": return System.identityHashCode(p);
            case "toString": return m.getDeclaringClass().getSimpleName();
        }
        Class<?> r = m.getReturnType();
        if (r == boolean.class) return false;
        if (r == int.class) return 0;
        if (r == float.class) return 0f;
        if (r == long.class) return 0L;
        return r == double.class ? (Object) 0d : null;
    }

    /** set/get/is members kept as properties; anything else gets its default. */
    static Object bean(Map<String, Object> props, Object p, Method m, Object[] a) {
        String n = m.getName();
        if (n.startsWith("set") && a != null && a.length == 1) {
            props.put(n.substring(3), a[0]);
            return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
        }
        String key = n.startsWith("get") ? n.substring(3) : n.startsWith("is") ? n.substring(2) : null;
        return key != null && props.containsKey(key) ? props.get(key) : dflt(p, m, a);
    }

    /** One map: its camera, shapes, listeners and the view it draws on. */
    public static final class StandInMap {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final float density;
        public final Surface view;
        public final IGoogleMapDelegate delegate;
        public final List<MarkerState> markers = new ArrayList<>();
        public final List<Map<String, Object>> polygons = new ArrayList<>();
        private final Map<String, Object> listeners = new HashMap<>();
        private final Map<String, Object> props = new HashMap<>();
        private final Map<String, Object> uiProps = new HashMap<>();
        private final IUiSettingsDelegate ui;
        private LatLng target = new LatLng(0, 0);
        private float zoom = 2, tilt, bearing;
        private int nextId;

        StandInMap(Context context, GoogleMapOptions options) {
            density = context.getResources().getDisplayMetrics().density;
            view = new Surface(context);
            delegate = proxy(IGoogleMapDelegate.class, this::map);
            ui = proxy(IUiSettingsDelegate.class, (p, m, a) -> bean(uiProps, p, m, a));
            props.put("MapType", options != null ? options.getMapType() : 1);
            if (options != null && options.getCamera() != null) set(options.getCamera());
            maps.add(this);
        }

        Object lifecycle(Object p, Method m, Object[] a) {
            switch (m.getName()) {
                case "getMap": return delegate;
                case "getView": case "onCreateView": return ObjectWrapper.wrap(view);
                case "isReady": return true;
                case "getMapAsync":
                    main.post(() -> { try { ((zzap) a[0]).zza(delegate); } catch (Exception e) { throw new IllegalStateException(e); } });
                    return null;
            }
            return dflt(p, m, a);
        }

        private Object map(Object p, Method m, Object[] a) throws Exception {
            String n = m.getName();
            switch (n) {
                case "getCameraPosition": return new CameraPosition(target, zoom, tilt, bearing);
                // The zoom limits are fixed in this stub; on a real map the maximum depends on the
                // map type and the place shown.
                case "getMaxZoomLevel": return 21f;
                case "getMinZoomLevel": return 2f;
                // In this stub the camera jumps at once and any duration is ignored, unlike a
                // device, where animateCamera moves it over time; the finish callback is posted
                // after the jump.
                case "moveCamera": case "animateCamera": case "animateCameraWithCallback": case "animateCameraWithDurationAndCallback":
                    apply((Object[]) ObjectWrapper.unwrap((IObjectWrapper) a[0]));
                    cameraMoved(a[a.length - 1] instanceof zzc ? (zzc) a[a.length - 1] : null);
                    return null;
                case "addMarker": return new MarkerState((MarkerOptions) a[0]).delegate;
                case "addPolygon": return addPolygon((PolygonOptions) a[0]);
                case "clear": markers.clear(); polygons.clear(); view.invalidate(); return null;
                case "getUiSettings": return ui;
                case "getProjection": return proxy(IProjectionDelegate.class, this::projection);
                case "getMapAsync": ((zzap) a[0]).zza(delegate); return null;
                case "setOnMapLoadedCallback":
                    if (a[0] != null) main.post(() -> { try { ((zzal) a[0]).onMapLoaded(); } catch (Exception e) { throw new IllegalStateException(e); } });
                    break;
            }
            if (n.startsWith("setOn") || n.equals("setInfoWindowAdapter")) {
                listeners.put(n, a[0]);
                return null;
            }
            Object r = bean(props, p, m, a);
            if (n.startsWith("set")) view.invalidate();
            return r;
        }

        private Object projection(Object p, Method m, Object[] a) {
            switch (m.getName()) {
                case "toScreenLocation": return ObjectWrapper.wrap(toScreen((LatLng) a[0]));
                case "fromScreenLocation": Point pt = ObjectWrapper.unwrap((IObjectWrapper) a[0]); return fromScreen(pt.x, pt.y);
                case "getVisibleRegion":
                    int w = view.getWidth(), h = view.getHeight();
                    LatLng nl = fromScreen(0, h), nr = fromScreen(w, h), fl = fromScreen(0, 0), fr = fromScreen(w, 0);
                    return new VisibleRegion(nl, nr, fl, fr, new LatLngBounds(nl, fr));
            }
            return dflt(p, m, a);
        }

        private zzw addPolygon(PolygonOptions o) {
            Map<String, Object> poly = new HashMap<>();
            poly.put("Points", o.getPoints()); poly.put("Holes", o.getHoles()); poly.put("StrokeWidth", o.getStrokeWidth());
            poly.put("StrokeColor", o.getStrokeColor()); poly.put("FillColor", o.getFillColor()); poly.put("ZIndex", o.getZIndex());
            poly.put("Visible", o.isVisible()); poly.put("Geodesic", o.isGeodesic()); poly.put("Clickable", o.isClickable());
            poly.put("Id", "pg" + nextId++);
            polygons.add(poly);
            view.invalidate();
            return proxy(zzw.class, (p, m, a) -> {
                if (m.getName().equals("remove")) { polygons.remove(poly); view.invalidate(); return null; }
                return bean(poly, p, m, a);
            });
        }

        // Web Mercator: the world is 256dp wide at zoom 0 and doubles with each zoom level
        private double world() {
            return 256 * density * Math.pow(2, zoom);
        }

        private double[] project(LatLng p) {
            double s = Math.sin(Math.toRadians(p.latitude)), w = world();
            return new double[]{(p.longitude + 180) / 360 * w, (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * w};
        }

        private LatLng unproject(double x, double y) {
            double w = world();
            return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / w)))), x / w * 360 - 180);
        }

        /**
         * Ignores tilt and bearing, which a real map applies to its projection.
         */
        public Point toScreen(LatLng p) {
            double[] c = project(target), q = project(p);
            return new Point((int) Math.round(q[0] - c[0] + view.getWidth() / 2.0), (int) Math.round(q[1] - c[1] + view.getHeight() / 2.0));
        }

        public LatLng fromScreen(int x, int y) {
            double[] c = project(target);
            return unproject(c[0] + x - view.getWidth() / 2.0, c[1] + y - view.getHeight() / 2.0);
        }

        private void set(CameraPosition c) {
            target = c.target;
            zoom = c.zoom;
            tilt = c.tilt;
            bearing = c.bearing;
        }

        private void apply(Object[] update) {
            Object[] x = (Object[]) update[1];
            switch ((String) update[0]) {
                case "newCameraPosition": set((CameraPosition) x[0]); break;
                case "newLatLng": target = (LatLng) x[0]; break;
                case "newLatLngZoom": target = (LatLng) x[0]; zoom = (Float) x[1]; break;
                case "zoomIn": zoom++; break;
                case "zoomOut": zoom--; break;
                case "zoomTo": zoom = (Float) x[0]; break;
                case "zoomBy": case "zoomByWithFocus": zoom += (Float) x[0]; break;
                case "scrollBy":
                    double[] c = project(target);
                    target = unproject(c[0] + (Float) x[0], c[1] + (Float) x[1]);
                    break;
                case "newLatLngBounds":
                    if (view.getWidth() == 0 || view.getHeight() == 0) {
                        throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0.");
                    }
                    fit((LatLngBounds) x[0], view.getWidth(), view.getHeight(), (Integer) x[1]);
                    break;
                case "newLatLngBoundsWithSize": fit((LatLngBounds) x[0], (Integer) x[1], (Integer) x[2], (Integer) x[3]); break;
            }
            zoom = Math.max(2, Math.min(21, zoom));
        }

        private void fit(LatLngBounds b, int width, int height, int padding) {
            zoom = 0;
            double[] sw = project(b.southwest), ne = project(b.northeast);
            double fx = (width - 2.0 * padding) / Math.max(ne[0] - sw[0], 1e-9), fy = (height - 2.0 * padding) / Math.max(sw[1] - ne[1], 1e-9);
            target = unproject((sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2);
            zoom = (float) (Math.log(Math.max(Math.min(fx, fy), 1e-9)) / Math.log(2));
        }

        /** As on a device, camera listeners hear of a move once it has ended, on the main thread. */
        private void cameraMoved(zzc callback) {
            view.invalidate();
            // Only the camera change and idle listeners are called here. Move-started and move
            // listeners are stored but never called, unlike a device.
            main.post(() -> {
                try {
                    CameraPosition position = new CameraPosition(target, zoom, tilt, bearing);
                    if (listeners.get("setOnCameraChangeListener") != null) ((zzl) listeners.get("setOnCameraChangeListener")).onCameraChange(position);
                    if (listeners.get("setOnCameraIdleListener") != null) ((zzn) listeners.get("setOnCameraIdleListener")).onCameraIdle();
                    if (callback != null) callback.onFinish();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }

        /** A tap at a view point: the topmost marker there gets it, else the map. */
        public void tap(int x, int y) throws Exception {
            // Hit testing goes by the order markers were added, not by ZIndex.
            for (int i = markers.size() - 1; i >= 0; i--) {
                MarkerState marker = markers.get(i);
                if (Boolean.TRUE.equals(marker.props.get("Visible")) && marker.bounds().contains(x, y)) {
                    zzar click = (zzar) listeners.get("setOnMarkerClickListener");
                    if (click == null || !click.zza(marker.delegate)) {
                        // Only a flag is set: no info window is drawn and no info window adapter
                        // is asked, unlike a device.
                        marker.props.put("InfoWindowShown", true);
                        target = (LatLng) marker.props.get("Position");
                        cameraMoved(null);
                    }
                    return;
                }
            }
            if (listeners.get("setOnMapClickListener") != null) ((zzaj) listeners.get("setOnMapClickListener")).onMapClick(fromScreen(x, y));
        }

        /** A marker the host keeps: its options as properties, its icon and id. */
        public final class MarkerState {
            public final Map<String, Object> props = new HashMap<>();
            public Bitmap icon;
            private final float anchorU, anchorV;
            final zzt delegate;

            MarkerState(MarkerOptions o) {
                props.put("Id", "m" + nextId++); props.put("Position", o.getPosition()); props.put("Title", o.getTitle());
                props.put("Snippet", o.getSnippet()); props.put("Visible", o.isVisible()); props.put("Alpha", o.getAlpha());
                props.put("ZIndex", o.getZIndex()); props.put("Rotation", o.getRotation()); props.put("Draggable", o.isDraggable());
                props.put("Flat", o.isFlat()); props.put("InfoWindowShown", false);
                icon = o.getIcon() == null ? null : ObjectWrapper.unwrap(o.getIcon().zzb());
                anchorU = o.getAnchorU();
                anchorV = o.getAnchorV();
                delegate = proxy(zzt.class, this::call);
                markers.add(this);
                view.invalidate();
            }

            private Object call(Object p, Method m, Object[] a) {
                switch (m.getName()) {
                    case "remove": markers.remove(this); view.invalidate(); return null;
                    case "showInfoWindow": props.put("InfoWindowShown", true); return null;
                    case "hideInfoWindow": props.put("InfoWindowShown", false); return null;
                    case "zzg": icon = ObjectWrapper.unwrap((IObjectWrapper) a[0]); view.invalidate(); return null;
                    case "zzj": return a == null ? System.identityHashCode(this) : (Object) (a[0] == p);
                    case "zze": props.put("Tag", a[0]); return null;
                    case "zzk": return props.get("Tag");
                }
                Object r = bean(props, p, m, a);
                if (m.getName().startsWith("set")) view.invalidate();
                return r;
            }

            /** Where the icon is drawn, in view pixels. */
            public Rect bounds() {
                Point pt = toScreen((LatLng) props.get("Position"));
                int w = icon != null ? icon.getWidth() : (int) (20 * density), h = icon != null ? icon.getHeight() : (int) (20 * density);
                int left = pt.x - Math.round(anchorU * w), top = pt.y - Math.round(anchorV * h);
                return new Rect(left, top, left + w, top + h);
            }
        }

        /** The map's view: plain ground, polygons and marker icons; a tap or a drag works as on a device. */
        public final class Surface extends View {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private float downX, downY, lastX, lastY;
            private boolean dragged;

            Surface(Context context) {
                super(context);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                // Draws no map tiles or labels, only a ground colour chosen by whether the map
                // type is 1.
                canvas.drawColor(Integer.valueOf(1).equals(props.get("MapType")) ? 0xFFEDE9E0 : 0xFF40604A);
                for (Map<String, Object> poly : polygons) {
                    Path path = new Path();
                    // Edges are straight even for geodesic polygons, and holes are kept but not
                    // cut out, unlike the real map.
                    for (LatLng ll : (List<LatLng>) poly.get("Points")) {
                        Point pt = toScreen(ll);
                        if (path.isEmpty()) path.moveTo(pt.x, pt.y); else path.lineTo(pt.x, pt.y);
                    }
                    path.close();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor((Integer) poly.get("FillColor"));
                    canvas.drawPath(path, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth((Float) poly.get("StrokeWidth"));
                    paint.setColor((Integer) poly.get("StrokeColor"));
                    canvas.drawPath(path, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                // Markers are drawn in the order added; ZIndex, Alpha, Rotation and Flat are kept
                // but not applied, unlike the real map.
                for (MarkerState marker : markers) {
                    if (!Boolean.TRUE.equals(marker.props.get("Visible"))) continue;
                    Rect r = marker.bounds();
                    if (marker.icon != null) {
                        canvas.drawBitmap(marker.icon, r.left, r.top, paint);
                    } else {
                        paint.setColor(Color.RED);
                        canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 2f, paint);
                    }
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent e) {
                try {
                    // Only one-finger drags and taps are handled: there are no pinch zoom, fling,
                    // rotate or tilt gestures, unlike a device.
                    switch (e.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            downX = lastX = e.getX();
                            downY = lastY = e.getY();
                            dragged = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            dragged |= Math.hypot(e.getX() - downX, e.getY() - downY) > 8 * density;
                            if (dragged && !Boolean.FALSE.equals(uiProps.get("ScrollGesturesEnabled"))) {
                                apply(new Object[]{"scrollBy", new Object[]{lastX - e.getX(), lastY - e.getY()}});
                                invalidate();
                            }
                            lastX = e.getX();
                            lastY = e.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            if (dragged) cameraMoved(null); else tap((int) e.getX(), (int) e.getY());
                            break;
                    }
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
                return true;
            }
        }
    }
}
