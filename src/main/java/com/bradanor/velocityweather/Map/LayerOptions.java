package com.bradanor.velocityweather.Map;

/**
 * How a layer is to be drawn; each kind of layer has its own options.
 */
public abstract class LayerOptions {
    /** Layers with a higher zIndex are drawn over those with a lower one. */
    public float zIndex;
}
