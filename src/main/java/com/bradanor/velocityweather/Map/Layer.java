/*
 * Holds the map and the options a layer is attached with, and through them gives subclasses the
 * map, context, scale and visible area. attach stores both before it calls onCreate, so those
 * accessors already work inside onCreate; before attach they throw NullPointerException. The event
 * methods do nothing here, and onMarkerClick answers false, leaving the tap to others.
 */
package com.bradanor.velocityweather.Map;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

/**
 * Something drawn on a WeatherMap: it fetches its data when it is created and, for the area on
 * view, each time the camera comes to rest, and takes what it drew off the map when it is
 * removed.
 */
public abstract class Layer {
    private WeatherMap weatherMap;
    private LayerOptions options;

    void attach(@NonNull WeatherMap map, @NonNull LayerOptions layerOptions) {
        this.weatherMap = map;
        this.options = layerOptions;
        onCreate(layerOptions);
    }

    /** Starts the layer with its options. */
    protected void onCreate(LayerOptions layerOptions) {
    }

    /** The camera came to rest on another area. */
    protected void onCameraIdle() {
    }

    /** A marker this layer drew was tapped; true when the layer handled it. */
    protected boolean onMarkerClick(Marker marker) {
        return false;
    }

    /** The info window of a marker this layer drew was tapped. */
    protected void onInfoWindowClick(Marker marker) {
    }

    /** Takes everything the layer drew off the map. */
    protected void onDestroy() {
    }

    protected LayerOptions getOptions() {
        return options;
    }

    protected GoogleMap getGoogleMap() {
        return weatherMap.getGoogleMap();
    }

    protected Context getContext() {
        return weatherMap.getContext();
    }

    /** The screen's density: how many pixels a dp is. */
    public float getScale() {
        // At density 2, a 3 dp stroke is 6 pixels.
        return getContext().getResources().getDisplayMetrics().density;
    }

    public float getZIndex() {
        return options.zIndex;
    }

    /** The area the map shows. */
    protected LatLngBounds getVisibleBounds() {
        // Read from the map's current projection, so it changes as the camera moves.
        return getGoogleMap().getProjection().getVisibleRegion().latLngBounds;
    }
}
