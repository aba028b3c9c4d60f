/*
 * Stand-in for Google Play services location's FusedLocationProviderClient (not on the class path
 * here: its host is the Google Play services app). It is fed from android.location.LocationManager,
 * so a run or a test sets the device's location there. Only the members this project calls.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    /** Providers whose last known locations the last location is chosen from. */
    private static final String[] LAST_LOCATION_PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER};
    /** Providers that location updates are requested from. */
    private static final String[] UPDATE_PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    /** The LocationManager listener registered for each callback. */
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(@NonNull Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Completes with the newest of LocationManager's last known locations, or with null when it
     * has none.
     */
    @NonNull
    public Task<Location> getLastLocation() {
        List<String> providers = locationManager.getAllProviders();
        Location newest = null;
        // Picks among LocationManager's cached fixes by time alone, while the real client returns
        // the fused estimate kept by Google Play services.
        for (String provider : LAST_LOCATION_PROVIDERS) {
            if (!providers.contains(provider)) {
                continue;
            }
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return Tasks.forResult(newest);
    }

    /**
     * Hands each new location of the gps and network providers to the callback, on the looper's
     * thread, at most once per the request's interval. A second request for the same callback
     * replaces the first.
     */
    @NonNull
    public Task<Void> requestLocationUpdates(@NonNull LocationRequest request, @NonNull final LocationCallback callback,
                                             @Nullable Looper looper) {
        LocationListener listener = listeners.get(callback);
        if (listener == null) {
            listener = new LocationListener() {
                @Override
                public void onLocationChanged(@NonNull Location location) {
                    // Each result holds one location here; the real client may batch several.
                    callback.onLocationResult(new LocationResult(location));
                }
            };
            listeners.put(callback, listener);
        }
        List<String> providers = locationManager.getAllProviders();
        for (String provider : UPDATE_PROVIDERS) {
            if (providers.contains(provider)) {
                // Registers once per platform provider and ignores priority; the real client sends
                // a single request to Google Play services.
                locationManager.requestLocationUpdates(provider, request.interval, 0f, listener, looper);
            }
        }
        return Tasks.forResult(null);
    }

    /**
     * Stops the updates requested for the callback.
     */
    @NonNull
    public Task<Void> removeLocationUpdates(@NonNull LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
