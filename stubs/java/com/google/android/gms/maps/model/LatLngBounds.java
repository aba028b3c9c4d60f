/*
 * Stand-in for Google Play services maps' LatLngBounds (not on the class path here: its host is
 * the Google Play services app). Only the members this project calls.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // No check here; the real one rejects a northeast south of southwest.
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
