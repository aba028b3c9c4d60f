/*
 * Stand-in for Google Play services maps' LatLng (not on the class path here: its host is the
 * Google Play services app). Only the members this project calls.
 */
package com.google.android.gms.maps.model;

import java.util.Objects;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * Latitude is clamped to [-90, 90]; longitude is wrapped into [-180, 180).
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        this.longitude = -180.0 <= longitude && longitude < 180.0
                ? longitude
                : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LatLng)) {
            return false;
        }
        LatLng other = (LatLng) o;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude);
    }
}
