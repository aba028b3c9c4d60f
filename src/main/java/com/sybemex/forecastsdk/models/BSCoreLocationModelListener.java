/*
 * Three argument-free callbacks from BSCoreLocationModel; listeners read the new values back from
 * the model.
 */
package com.sybemex.forecastsdk.models;

/**
 * Hears changes to a location's coordinate, name and time zone.
 */
public interface BSCoreLocationModelListener {
    void locationChanged();

    void locationNameChanged();

    void didUpdateTimezone();
}
