package com.bradanor.velocityweather.Map.Layers.Sensors.Basic;

import com.bradanor.velocityweather.Map.LayerOptions;

/**
 * How a BasicSensorsLayer is drawn.
 */
public class BasicSensorsLayerOptions extends LayerOptions {
}
