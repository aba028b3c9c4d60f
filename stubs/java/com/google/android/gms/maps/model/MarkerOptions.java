/*
 * Stand-in for Google Play services maps' MarkerOptions (its host, the Google Play services app, is not on
 * this machine). Only the members this project calls.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    float anchorU = 0.5f;
    float anchorV = 1f;
    BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker();
    float rotation;
    float zIndex;
    String title;
    String snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }
}
