/*
 * Stand-in for Google Play services maps' OnMapReadyCallback (its host, the Google Play services app, is not on
 * this machine). Only the members this project calls.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
