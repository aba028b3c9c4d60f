/*
 * Stand-in for Google Play services maps' TileOverlayOptions (its host, the Google Play services app, is not on
 * this machine). Only the members this project calls.
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider tileProvider;
    float zIndex;
    float transparency;
    boolean visible = true;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public TileOverlayOptions transparency(float transparency) {
        this.transparency = transparency;
        return this;
    }

    public TileOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
