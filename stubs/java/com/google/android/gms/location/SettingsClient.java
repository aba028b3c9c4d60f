/*
 * Stand-in for Google Play services location's SettingsClient (not on the class path here: its
 * host is the Google Play services app). It checks android.location.LocationManager. Only the
 * members this project calls.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    /** Status code of settings the user can change: here, location turned off on the device. */
    private static final int RESOLUTION_REQUIRED = 6;

    private final LocationManager locationManager;

    SettingsClient(@NonNull Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Succeeds when the gps or the network provider is enabled; otherwise fails with an
     * ApiException whose status code is RESOLUTION_REQUIRED (6).
     */
    @NonNull
    public Task<Void> checkLocationSettings(@NonNull LocationSettingsRequest request) {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return Tasks.forResult(null);
        }
        // A plain ApiException here; the real client fails with a ResolvableApiException that can
        // show the turn-on-location prompt.
        return Tasks.forException(new ApiException(RESOLUTION_REQUIRED, "Location is turned off on the device"));
    }
}
