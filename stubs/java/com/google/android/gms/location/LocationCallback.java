/*
 * Stand-in for Google Play services location's LocationCallback (not on the class path here: its
 * host is the Google Play services app). Only the members this project calls.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    /**
     * Called on the requested looper with each new location.
     */
    public void onLocationResult(LocationResult result) {
    }

    /**
     * Not called by the stand-in client, which reports locations only.
     */
    public void onLocationAvailability(LocationAvailability availability) {
    }
}
