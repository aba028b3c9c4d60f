/*
 * The base class for BSDeviceManager's listeners; subclasses override only the events they want,
 * and each is called with the device model itself.
 */
package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.models.BSDeviceLocationModel;

/**
 * Hears the device location: each new fix once it is named, and location services turned on or
 * off. Every method does nothing unless overridden.
 */
public abstract class BSDeviceManagerListener {
    protected void currentLocationGeocoded(BSDeviceLocationModel location, double accuracy) {
    }

    protected void currentLocationEnabled(BSDeviceLocationModel location) {
    }

    protected void currentLocationDisabled(BSDeviceLocationModel location) {
    }
}
