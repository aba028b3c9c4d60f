package com.bradanor.velocityweather.Map.Layers.Sensors.Advanced;

import com.bradanor.velocityweather.Map.LayerOptions;

/**
 * How an AdvancedSensorsLayer is drawn.
 */
public class AdvancedSensorsLayerOptions extends LayerOptions {
}
