/*
 * Declares the one callback for a change of the units setting.
 */
package com.sybemex.forecastsdk.controllers;

/**
 * Hears changes to the SDK's settings.
 */
public interface BaronForecastListener {
    void unitsUpdated();
}
