/*
 * Shows the watches and warnings in view by handing AlertAreasLayer a function that builds the
 * National Weather Service request for the given map bounds.
 */
package com.bradanor.velocityweather.Map.Layers.NWSWatchesWarnings;

import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Map.Layers.AlertAreasLayer;

/**
 * The areas of the watches, warnings and advisories in view, shaded in the color of their kind.
 */
public class WatchesWarningsLayer extends AlertAreasLayer {
    public WatchesWarningsLayer() {
        super(bounds -> VelocityWeatherAPI.nws().getWatchesWarnings(bounds), 1, 0x60000000);
    }
}
