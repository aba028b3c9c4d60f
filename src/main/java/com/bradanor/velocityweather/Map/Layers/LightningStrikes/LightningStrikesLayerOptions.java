package com.bradanor.velocityweather.Map.Layers.LightningStrikes;

import com.bradanor.velocityweather.Map.LayerOptions;

/**
 * How a LightningStrikesLayer is drawn.
 */
public class LightningStrikesLayerOptions extends LayerOptions {
}
