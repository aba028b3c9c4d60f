/*
 * One callback the host implements to react when the radar map button is pressed.
 */
package com.sybemex.forecastsdk.interfaces;

/**
 * What the forecast screens hand to their host.
 */
public interface BSLocationDelegate {
    void radarViewMapButtonPressed();
}
