/*
 * Wraps a MapView for a host, which forwards its lifecycle callbacks one for one. The host calls
 * onCreate before loadMap, and loadMap wraps the GoogleMap that arrives asynchronously in a
 * WeatherMap. Until that callback runs the weather map is null, so getMap, panToLocation and any
 * other map use must wait for isMapAvailable.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Map.WeatherMap;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

/**
 * Owns a MapView: it passes the view its lifecycle, and once the view's GoogleMap is ready wraps
 * it in the WeatherMap that the product layers go on.
 */
public class MapController {

    /** Hears that the weather map is ready. */
    public interface OnWeatherMapReadyListener {
        void onWeatherMapReady(@NonNull WeatherMap map);
    }

    private final MapView mapView;
    private WeatherMap map;

    public MapController(@NonNull MapView mapView) {
        this.mapView = mapView;
    }

    /** Asks the view for its map; the listener hears once the weather map is made. */
    public void loadMap(@NonNull OnWeatherMapReadyListener listener) {
        mapView.getMapAsync(googleMap -> {
            // The weather map is stored before the listener is told, so the listener can already
            // use getMap and isMapAvailable.
            map = new WeatherMap(mapView.getContext(), googleMap);
            listener.onWeatherMapReady(map);
        });
    }

    public boolean isMapAvailable() {
        return map != null;
    }

    /** The weather map; null until it is ready. */
    public WeatherMap getMap() {
        return map;
    }

    /** Moves the camera to the point at the zoom level. */
    public void panToLocation(double lat, double lon, int zoom) {
        // Call this only after isMapAvailable returns true, because map is dereferenced directly.
        map.getGoogleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom));
    }

    // The MapView needs its host's lifecycle.

    public void onCreate(Bundle savedInstanceState) {
        mapView.onCreate(savedInstanceState);
    }

    public void onResume() {
        mapView.onResume();
    }

    public void onPause() {
        mapView.onPause();
    }

    public void onDestroy() {
        mapView.onDestroy();
    }

    public void onLowMemory() {
        mapView.onLowMemory();
    }

    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
    }
}
