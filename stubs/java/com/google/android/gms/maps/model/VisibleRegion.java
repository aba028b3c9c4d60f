/*
 * Stand-in for Google Play services maps' VisibleRegion (its host, the Google Play services app, is not on
 * this machine). Only the members this project calls.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        // Holds only the bounds; the real one also has four corners.
        this.latLngBounds = latLngBounds;
    }
}
