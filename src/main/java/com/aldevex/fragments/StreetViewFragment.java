package com.aldevex.fragments;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;

/**
 * Street View panorama for one listing; the hosting activity has to implement StreetViewListener.
 */
@SuppressWarnings("unused")
public class StreetViewFragment extends com.google.android.gms.maps.k
        implements com.google.android.gms.maps.i.a {
    public static final String TAG = StreetViewFragment.class.getSimpleName();

    com.google.android.gms.maps.i map;
    HomeAnnotation annotation;
    StreetViewListener listener;

    public StreetViewFragment() {
    }

    public static StreetViewFragment newInstance(HomeAnnotation annotation) {
        StreetViewFragment f = new StreetViewFragment();
        Bundle b = new Bundle();
        b.putParcelable("com.aldevex.ANNOTATION", annotation);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach so a host without the listener is caught right away and not on the first
        // callback.
        if (!(activity instanceof StreetViewListener)) {
            throw new ClassCastException(
                    "Activity must implement " + StreetViewListener.class.getSimpleName());
        }
        listener = (StreetViewListener) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Arguments have to come from newInstance; with none set, getArguments() is null and this
        // throws.
        annotation = args.getParcelable("com.aldevex.ANNOTATION");
        e0(new com.google.android.gms.maps.f_2() {
            @Override
            public void a(com.google.android.gms.maps.i googleMap) {
                map = googleMap;
                map.c(true);
                map.f(false);
                map.e(true);
                // The position is set only on first creation; after a restore the panorama is left
                // where it was.
                if (savedInstanceState == null) {
                    Coordinate coordinate = annotation.getCoordinate();
                    LatLng latLng = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
                    map.b(StreetViewFragment.this);
                    // Looks for a panorama within 2000 m of the listing; the result comes back
                    // through q.
                    map.d(latLng, 2000);
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Turns the panorama camera toward the listing, and tells the listener when no panorama
     * is available or the panorama is far from the listing.
     */
    @Override
    public void q(StreetViewPanoramaLocation streetViewPanoramaLocation) {
        // Callbacks that arrive after the view is gone, or before the panorama is ready, are
        // ignored.
        if (getView() == null || map == null) {
            // view or panorama not available
            return;
        }
        if (streetViewPanoramaLocation == null) {
            if (listener != null) listener.onStreetViewUnavailable();
            return;
        }
        Location startingLocation = new Location("startlocation");
        startingLocation.setLatitude(streetViewPanoramaLocation.b.a_4);
        startingLocation.setLongitude(streetViewPanoramaLocation.b.b);

        Location homeLocation = new Location("endlocation");
        homeLocation.setLatitude(annotation.getCoordinate().getLatitude());
        homeLocation.setLongitude(annotation.getCoordinate().getLongitude());

        float distance = startingLocation.distanceTo(homeLocation);
        // Beyond 150 m the panorama is reported as far, but the camera still turns toward the
        // listing.
        if (distance > 150f && listener != null) {
            listener.onFarFromHome();
        }

        h.a.a.a("Start: " + startingLocation.toString());
        h.a.a.a("End: " + homeLocation.toString());
        // Bearing from the panorama to the listing in degrees east of true north, used as the
        // camera heading.
        float bearing = startingLocation.bearingTo(homeLocation);
        h.a.a.a("Bearing: " + bearing);

        StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera.a()
                .a(bearing)
                .c(0f)
                .d(0f)
                .b();

        h.a.a.a("Builder: " + camera.toString());
        map.a(camera, 0L);

        // The listener is removed after the first position, so later moves by the user do not turn
        // the camera again.
        map.b(null);
    }

    public interface StreetViewListener {
        void onStreetViewUnavailable();

        void onFarFromHome();
    }
}
