/*
 * Stand-in for Google Play services location's LocationAvailability (not on the class path here:
 * its host is the Google Play services app). The project only names it in
 * LocationCallback.onLocationAvailability, which the stand-in client never calls.
 */
package com.google.android.gms.location;

public final class LocationAvailability {

    private LocationAvailability() {
    }
}
