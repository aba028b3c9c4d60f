/*
 * Supplies the alert polygon request for the visible bounds to AlertAreasLayer, which does the
 * drawing.
 */
package com.bradanor.velocityweather.Map.Layers.NWSAlertPolygons;

import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Map.Layers.AlertAreasLayer;

/**
 * The storm-based warning polygons in view, outlined boldly in the color of their kind, with a
 * light tint of the same color inside the outline.
 */
public class AlertPolygonsLayer extends AlertAreasLayer {
    public AlertPolygonsLayer() {
        // A 3 dp outline, and a fill at alpha 0x20, about one eighth opaque.
        super(bounds -> VelocityWeatherAPI.nws().getAlertPolygons(bounds), 3, 0x20000000);
    }
}
