/*
 * Stand-in for Google Play services location's LocationServices (not on the class path here: its
 * host is the Google Play services app). Only the members this project calls.
 */
package com.google.android.gms.location;

import android.content.Context;

import androidx.annotation.NonNull;

public final class LocationServices {

    private LocationServices() {
    }

    /**
     * A fused location client fed from the device's LocationManager.
     */
    @NonNull
    public static FusedLocationProviderClient getFusedLocationProviderClient(@NonNull Context context) {
        return new FusedLocationProviderClient(context);
    }

    /**
     * A settings client that checks the device's LocationManager.
     */
    @NonNull
    public static SettingsClient getSettingsClient(@NonNull Context context) {
        return new SettingsClient(context);
    }
}
