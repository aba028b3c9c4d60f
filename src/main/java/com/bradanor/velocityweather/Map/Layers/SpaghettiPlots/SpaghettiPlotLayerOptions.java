package com.bradanor.velocityweather.Map.Layers.SpaghettiPlots;

import com.bradanor.velocityweather.Map.LayerOptions;

/**
 * How a SpaghettiPlotLayer is drawn.
 */
public class SpaghettiPlotLayerOptions extends LayerOptions {
}
