/*
 * Shows a Street View panorama facing a listing. newInstance puts the listing annotation in the
 * arguments; onCreate requests the panorama asynchronously and, on first creation only, registers
 * this fragment for location changes and asks for a panorama near the listing. The first change
 * callback reports a missing or distant panorama to the host activity, aims the camera at the
 * listing, and unregisters itself. The host activity must implement StreetViewListener.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;

import timber.log.Timber;

@SuppressWarnings("unused")
public class StreetViewFragment extends SupportStreetViewPanoramaFragment
        implements StreetViewPanorama.OnStreetViewPanoramaChangeListener {
    public static final String TAG = StreetViewFragment.class.getSimpleName();

    /**
     * Null until the asynchronous callback delivers the panorama.
     */
    StreetViewPanorama map;
    HomeAnnotation annotation;
    /**
     * The host activity; it is cleared on detach, so each callback checks it for null.
     */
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
        // Fails at attach time, rather than at the first callback, when the host lacks the
        // interface.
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
        // Assumes creation through newInstance, since the arguments are read without a null check.
        annotation = args.getParcelable("com.aldevex.ANNOTATION");
        getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {
            @Override
            public void onStreetViewPanoramaReady(StreetViewPanorama googleMap) {
                map = googleMap;
                map.setPanningGesturesEnabled(true);
                map.setUserNavigationEnabled(false);
                map.setStreetNamesEnabled(true);
                // After recreation, neither the listener nor the position is set, so the camera is
                // not aimed again and availability is not reported.
                if (savedInstanceState == null) {
                    Coordinate coordinate = annotation.getCoordinate();
                    LatLng latLng = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
                    map.setOnStreetViewPanoramaChangeListener(StreetViewFragment.this);
                    // Looks for a panorama within 2000 m of the listing; the result comes back
                    // through onStreetViewPanoramaChange.
                    map.setPosition(latLng, 2000);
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
    public void onStreetViewPanoramaChange(StreetViewPanoramaLocation streetViewPanoramaLocation) {
        if (getView() == null || map == null) {
            // view or panorama not available
            return;
        }
        if (streetViewPanoramaLocation == null) {
            if (listener != null) listener.onStreetViewUnavailable();
            return;
        }
        Location startingLocation = new Location("startlocation");
        startingLocation.setLatitude(streetViewPanoramaLocation.position.latitude);
        startingLocation.setLongitude(streetViewPanoramaLocation.position.longitude);

        Location homeLocation = new Location("endlocation");
        homeLocation.setLatitude(annotation.getCoordinate().getLatitude());
        homeLocation.setLongitude(annotation.getCoordinate().getLongitude());

        // Distance in metres from the panorama found to the listing; for example, 300 exceeds 150,
        // so onFarFromHome fires, but the camera is still aimed.
        float distance = startingLocation.distanceTo(homeLocation);
        if (distance > 150f && listener != null) {
            listener.onFarFromHome();
        }

        Timber.d("Start: " + startingLocation.toString());
        Timber.d("End: " + homeLocation.toString());
        // Degrees east of true north from the panorama to the listing; a listing due east gives
        // about 90, and the camera uses it so the view faces the listing.
        float bearing = startingLocation.bearingTo(homeLocation);
        Timber.d("Bearing: " + bearing);

        StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera.Builder()
                .bearing(bearing)
                .tilt(0f)
                .zoom(0f)
                .build();

        Timber.d("Builder: " + camera.toString());
        // A duration of 0 moves the camera at once.
        map.animateTo(camera, 0L);

        // Only the first panorama found is handled; later changes no longer aim the camera or
        // notify the host.
        map.setOnStreetViewPanoramaChangeListener(null);
    }

    public interface StreetViewListener {
        void onStreetViewUnavailable();

        void onFarFromHome();
    }
}
