/*
 * Holds a TileProductLayer's settings in package-private fields that the layer reads directly. The
 * three constructor arguments are fixed. The rest are set through chained setters, each of which
 * returns this.
 */
package com.bradanor.velocityweather.Map.Layers.TileProductLayer;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Utilities.Preconditions;

/**
 * Which tile product a TileProductLayer shows, in which config, and how: animated or not, how old
 * and how many of its instances, and how opaque.
 */
public class TileProductLayerOptions extends LayerOptions {
    @NonNull
    final String productCode;
    @NonNull
    final String config;
    /** Minutes between the animation's frames. */
    final float frameStepMinutes;

    /**
     * The defaults, when no setter is called, are animated, opacity 1, and 0 for both maxAge and
     * instancesLimit.
     */
    boolean animated = true;
    /** Hours back that instances are taken from; 0 leaves it to the server. */
    int maxAge;
    /** Most instances taken; 0 leaves it to the server. */
    int instancesLimit;
    float opacity = 1;

    public TileProductLayerOptions(@NonNull String productCode, @NonNull String config, float frameStepMinutes) {
        this.productCode = Preconditions.checkNotNull(productCode, "productCode cannot be null");
        this.config = Preconditions.checkNotNull(config, "config cannot be null");
        this.frameStepMinutes = frameStepMinutes;
    }

    public TileProductLayerOptions animated(boolean animated) {
        this.animated = animated;
        return this;
    }

    /**
     * Sets the zIndex field inherited from LayerOptions and returns this type, so the chain can go
     * on with these setters.
     */
    public TileProductLayerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public TileProductLayerOptions maxAge(int maxAge) {
        this.maxAge = maxAge;
        return this;
    }

    /** 1 is opaque, 0 invisible. */
    public TileProductLayerOptions opacity(float opacity) {
        // The value is not range-checked; TileProductLayer turns it into a transparency of 1 -
        // opacity, so 0.6 gives 0.4.
        this.opacity = opacity;
        return this;
    }

    public TileProductLayerOptions instancesLimit(int instancesLimit) {
        this.instancesLimit = instancesLimit;
        return this;
    }
}
