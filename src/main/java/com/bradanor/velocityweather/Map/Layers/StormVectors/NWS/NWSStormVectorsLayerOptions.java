package com.bradanor.velocityweather.Map.Layers.StormVectors.NWS;

import com.bradanor.velocityweather.Map.LayerOptions;

/**
 * How an NWSStormVectorsLayer is drawn.
 */
public class NWSStormVectorsLayerOptions extends LayerOptions {
}
