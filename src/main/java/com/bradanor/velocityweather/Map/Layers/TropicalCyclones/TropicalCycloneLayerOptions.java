package com.bradanor.velocityweather.Map.Layers.TropicalCyclones;

import com.bradanor.velocityweather.Map.LayerOptions;

/**
 * How a TropicalCycloneLayer is drawn.
 */
public class TropicalCycloneLayerOptions extends LayerOptions {
}
