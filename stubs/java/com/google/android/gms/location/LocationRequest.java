/*
 * Stand-in for Google Play services location's LocationRequest (not on the class path here: its
 * host is the Google Play services app). Only the members this project calls.
 */
package com.google.android.gms.location;

import androidx.annotation.NonNull;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_LOW_POWER = 104;

    /** Milliseconds between updates, passed to LocationManager as its minimum time. */
    long interval;

    @NonNull
    public LocationRequest setInterval(long millis) {
        // Unchecked here, and 0 until set; the real class rejects negatives and defaults to an
        // hour.
        interval = millis;
        return this;
    }

    /**
     * LocationManager delivers at most once per interval already, so a faster cap changes nothing
     * here.
     */
    @NonNull
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    /**
     * Updates come from the gps and network providers whatever the priority.
     */
    @NonNull
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
