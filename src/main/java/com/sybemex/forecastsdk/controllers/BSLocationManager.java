/*
 * Builds the list the screens show from BSFavLocManager and BSDeviceManager, implementing
 * BSLocationDataSource.
 */
package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.interfaces.BSLocationDataSource;
import com.sybemex.forecastsdk.models.BSLocationModel;

import java.util.List;

/**
 * The locations the SDK's screens show: the device location, when it is known and enabled, then
 * the favourites in the order the user keeps them.
 */
public class BSLocationManager implements BSLocationDataSource {
    @Override
    public List<BSLocationModel> getOrderedLocationList(boolean includeDevice) {
        // A fresh copy, so putting the device location in front never changes the stored
        // favourites.
        List<BSLocationModel> locations = BSFavLocManager.getInstance().getLocations();
        BSLocationModel device = getDeviceLocation();
        // With includeDevice false, or no valid enabled device location, only the favourites come
        // back.
        if (includeDevice && device != null) {
            locations.add(0, device);
        }
        return locations;
    }

    @Override
    public BSLocationModel getDeviceLocation() {
        return BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
    }
}
