/*
 * Holds one search annotation together with its position relative to the viewer: ground distance,
 * straight-line distance including altitude, the sine of the elevation angle and the bearing.
 * update recomputes all of these from a Location; the constructor runs it once, and callers run it
 * again as the viewer moves. Equality and hashing go by the wrapped annotation, so two placements
 * of the same annotation count as equal.
 */
package com.aldevex.homespotter;

import android.location.Location;

import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;

public class AnnotationPlacement {
    private Coordinate coordinate;
    private double distance;
    private double bearing;
    private double elevationSine;
    private HomeAnnotation annotation;
    private boolean selected;
    private double groundDistance;

    public AnnotationPlacement(HomeAnnotation annotation, Location currentLocation) {
        this.annotation = annotation;
        this.coordinate = annotation.getCoordinate();
        update(currentLocation);
    }

    public void update(Location currentLocation) {
        // With no coordinate the update is skipped, and every derived value keeps its previous
        // value, which is zero right after construction.
        if (coordinate == null) {
            return;
        }

        this.groundDistance = coordinate.distanceTo(currentLocation);

        // Straight-line distance from the ground distance and the altitude difference: 400 m apart
        // and 300 m higher gives 500 m.
        this.distance = Math.sqrt(Math.pow(currentLocation.getAltitude() - coordinate.getAltitude(), 2.0) + Math.pow(this.groundDistance, 2.0));

        // The height-to-distance ratio is the sine of the elevation; a zero distance gives no elevation.
        double sine = this.distance > 0 ? Math.abs(currentLocation.getAltitude() - coordinate.getAltitude()) / this.distance : 0.0;
        // The sign is negative when the viewer stands above the target, so the numbers above give
        // -0.6 from above or 0.6 from below.
        if (currentLocation.getAltitude() > coordinate.getAltitude()) {
            this.elevationSine = -sine;
        }
        else {
            this.elevationSine = sine;
        }

        this.bearing = computeBearing(currentLocation, coordinate);
    }

    public boolean isSame(AnnotationPlacement a) {
        return a == this || annotation.equals(a.annotation);
    }

    public double getBearing() {
        return bearing;
    }

    public Coordinate getCoordinate() {
        return coordinate;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o != null && o instanceof AnnotationPlacement) && isSame((AnnotationPlacement)o);
    }

    public HomeAnnotation getAnnotation() {
        return annotation;
    }

    public double getDistance() {
        return distance;
    }

    public double getGroundDistance() {
        return groundDistance;
    }

    @Override
    public int hashCode() {
        return annotation.hashCode();
    }

    public int getClusterSize() {
        if (annotation != null) {
            return annotation.getClusterSize();
        }
        return -1;
    }

    /**
     * Initial great-circle bearing in radians, from -π to π, with 0 for north and positive values
     * toward east.
     */
    public static double computeBearing(Location fromLocation, Coordinate modelCoordinate) {
        double deltaLong = Math.toRadians(modelCoordinate.getLongitude() - fromLocation.getLongitude());
        double lat1 = Math.toRadians(fromLocation.getLatitude());
        double lat2 = Math.toRadians(modelCoordinate.getLatitude());
        return Math.atan2(Math.sin(deltaLong) * Math.cos(lat2), Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(deltaLong));
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
