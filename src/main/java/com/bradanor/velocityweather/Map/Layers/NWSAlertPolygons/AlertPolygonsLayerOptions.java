package com.bradanor.velocityweather.Map.Layers.NWSAlertPolygons;

import com.bradanor.velocityweather.Map.LayerOptions;

/**
 * How an AlertPolygonsLayer is drawn.
 */
public class AlertPolygonsLayerOptions extends LayerOptions {
}
