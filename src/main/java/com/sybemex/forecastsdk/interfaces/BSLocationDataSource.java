/*
 * Two queries the forecast screens make: the ordered list of locations to page through, and the
 * device location alone.
 */
package com.sybemex.forecastsdk.interfaces;

import com.sybemex.forecastsdk.models.BSLocationModel;

import java.util.List;

/**
 * The locations the forecast screens show.
 */
public interface BSLocationDataSource {
    /**
     * The favourite locations, after the device location when includeDevice is set and the
     * device location is known and enabled.
     */
    List<BSLocationModel> getOrderedLocationList(boolean includeDevice);

    BSLocationModel getDeviceLocation();
}
