/*
 * Stand-in for Google Play services maps' MapsInitializer (its host, the Google Play services app, is not on
 * this machine). Only the members this project calls.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** The stand-in map needs nothing readied. */
    public static int initialize(Context context) {
        // Always SUCCESS here; the real one can report a failure code.
        return ConnectionResult.SUCCESS;
    }
}
