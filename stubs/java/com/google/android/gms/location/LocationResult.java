/*
 * Stand-in for Google Play services location's LocationResult (not on the class path here: its
 * host is the Google Play services app). Only the members this project calls.
 */
package com.google.android.gms.location;

import android.location.Location;

import androidx.annotation.NonNull;

public final class LocationResult {
    private final Location location;

    /**
     * A result of the one location that LocationManager delivered.
     */
    LocationResult(@NonNull Location location) {
        // One location only; the real result can carry several.
        this.location = location;
    }

    @NonNull
    public Location getLastLocation() {
        return location;
    }
}
