/*
 * Builds two alert requests over a map area. Both send only the bbox and share AlertPolygonParser,
 * so they return the same AlertPolygonArray type and differ only in their endpoint path.
 */
package com.bradanor.velocityweather.Core.Methods;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.NWS.AlertPolygonArray;
import com.bradanor.velocityweather.Core.Parsers.NWS.AlertPolygonParser;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Builds requests for the areas of the National Weather Service's alerts in force.
 */
public class APINWS extends APIBase {
    /**
     * The storm-based warnings (tornado, severe thunderstorm, flash flood...) whose polygons reach
     * into the area.
     */
    public TextProductRequest<AlertPolygonArray> getAlertPolygons(@NonNull LatLngBounds bounds) {
        // The same area passed to getWatchesWarnings goes to the broader alerts path instead of
        // this polygons path.
        return new TextProductRequest<>("reports/alerts/polygons/region.json", buildBoundsParameters(bounds), new AlertPolygonParser());
    }

    /**
     * Every watch, warning and advisory whose area reaches into the area.
     */
    public TextProductRequest<AlertPolygonArray> getWatchesWarnings(@NonNull LatLngBounds bounds) {
        // Each call builds its own parser instance.
        return new TextProductRequest<>("reports/alerts/region.json", buildBoundsParameters(bounds), new AlertPolygonParser());
    }
}
