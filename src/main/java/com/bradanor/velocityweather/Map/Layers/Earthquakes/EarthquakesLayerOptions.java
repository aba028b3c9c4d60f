package com.bradanor.velocityweather.Map.Layers.Earthquakes;

import com.bradanor.velocityweather.Map.LayerOptions;

/**
 * How an EarthquakesLayer is drawn.
 */
public class EarthquakesLayerOptions extends LayerOptions {
}
