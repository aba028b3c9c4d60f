/*
 * Callbacks for each new device fix and for each change in whether location services are
 * authorized or running.
 */
package com.sybemex.forecastsdk.controllers;

import android.location.Location;

/**
 * Hears the device's location and the state of location services.
 */
public interface GPSManagerListener {
    void locationUpdatedWith(Location location);

    void servicesAuthorized();

    void servicesDenied();

    void servicesStarted();

    void servicesStopped();
}
