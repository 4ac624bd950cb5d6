/*
 * Reads the last fix that each enabled location provider has cached and returns the one with the
 * smallest accuracy radius, without asking for a new fix. It refuses when no location permission
 * is held.
 */
package com.aldevex.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.aldevex.exceptions.PermissionDeniedException;

/** The device's last known location, from the most accurate provider that has one. */
public class LocationHelper {

    /** A new device location for the screens that follow it. */
    public static class LocationEvent {
        private final Location location;

        public LocationEvent(Location location) {
            this.location = location;
        }

        public Location getLocation() {
            return location;
        }
    }

    private final Context context;

    public LocationHelper(Context context) {
        // Keeps the application context, so the helper never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    /** Null when no provider knows a location yet. */
    public Location getLocation() throws PermissionDeniedException {
        // Either the fine or the coarse permission is enough; the exception names only the fine
        // one.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new PermissionDeniedException(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // getProviders(true) lists enabled providers only.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            // getAccuracy is a radius in metres, so smaller is better: fixes of 40 m and 15 m give
            // the 15 m one. On a tie the earlier provider's fix stays.
            if (location != null && (best == null || location.getAccuracy() < best.getAccuracy())) {
                best = location;
            }
        }
        return best;
    }
}
