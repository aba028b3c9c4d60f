package com.bradanor.velocityweather.Map.Layers.NWSWatchesWarnings;

import com.bradanor.velocityweather.Map.LayerOptions;

/**
 * How a WatchesWarningsLayer is drawn.
 */
public class WatchesWarningsLayerOptions extends LayerOptions {
}
