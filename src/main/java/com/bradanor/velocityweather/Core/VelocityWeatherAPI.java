/*
 * Offers one static entry point for each group of data API calls. Each call builds a new group
 * object, and nothing is cached or shared between calls, so callers may keep or drop the result
 * freely.
 */
package com.bradanor.velocityweather.Core;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Methods.APIEarthquakes;
import com.bradanor.velocityweather.Core.Methods.APIGeocode;
import com.bradanor.velocityweather.Core.Methods.APILegends;
import com.bradanor.velocityweather.Core.Methods.APILightning;
import com.bradanor.velocityweather.Core.Methods.APINWS;
import com.bradanor.velocityweather.Core.Methods.APIPointProducts;
import com.bradanor.velocityweather.Core.Methods.APISensors;
import com.bradanor.velocityweather.Core.Methods.APIStormVectors;
import com.bradanor.velocityweather.Core.Methods.APITiles;
import com.bradanor.velocityweather.Core.Methods.APITropical;

/**
 * The data API's groups of calls.
 */
public final class VelocityWeatherAPI {
    /**
     * Never instantiated; the class is used only through its static methods.
     */
    private VelocityWeatherAPI() {
    }

    @NonNull
    public static APIEarthquakes earthquakes() {
        return new APIEarthquakes();
    }

    @NonNull
    public static APIGeocode geocode() {
        return new APIGeocode();
    }

    @NonNull
    public static APILegends legends() {
        return new APILegends();
    }

    @NonNull
    public static APILightning lightning() {
        return new APILightning();
    }

    @NonNull
    public static APINWS nws() {
        return new APINWS();
    }

    @NonNull
    public static APIPointProducts pointProducts() {
        return new APIPointProducts();
    }

    @NonNull
    public static APISensors sensors() {
        return new APISensors();
    }

    @NonNull
    public static APIStormVectors stormVectors() {
        return new APIStormVectors();
    }

    @NonNull
    public static APITiles tiles() {
        return new APITiles();
    }

    @NonNull
    public static APITropical tropical() {
        return new APITropical();
    }
}
