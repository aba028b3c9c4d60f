/*
 * Subclasses register through BSFavLocManager.addLocationChangeListener and override only the
 * events they need.
 */
package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.models.BSLocationModel;

/**
 * Hears changes to the favourite locations. Every method does nothing unless overridden.
 */
public abstract class BSFavLocManagerListener {
    protected void locationAdded(BSLocationModel location) {
    }

    /**
     * Receives the uuid the deleted favourite had.
     */
    protected void locationDeleted(String locationID) {
    }

    protected void selectedLocationChanged(BSLocationModel location) {
    }

    protected void alertTappedForLocation(BSLocationModel location) {
    }
}
