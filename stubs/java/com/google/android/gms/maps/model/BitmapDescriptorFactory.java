/*
 * Stand-in for Google Play services maps' BitmapDescriptorFactory (its host, the Google Play services app, is not on
 * this machine). Only the members this project calls.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /** Keeps a copy, so the caller may recycle its bitmap. */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image.copy(image.getConfig(), false));
    }

    /** The map's own pin. */
    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(null);
    }

    /** The map's own pin in a hue of 0 to 360; the plain map draws no pins, so one pin serves. */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(null);
    }
}
