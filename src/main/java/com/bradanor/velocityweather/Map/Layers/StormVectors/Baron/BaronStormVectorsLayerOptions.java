package com.bradanor.velocityweather.Map.Layers.StormVectors.Baron;

import com.bradanor.velocityweather.Map.LayerOptions;

/**
 * How a BaronStormVectorsLayer is drawn.
 */
public class BaronStormVectorsLayerOptions extends LayerOptions {
}
