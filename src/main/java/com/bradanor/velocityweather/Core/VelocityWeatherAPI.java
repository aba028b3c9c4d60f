package com.bradanor.velocityweather.Core;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Methods.APIGeocode;
import com.bradanor.velocityweather.Core.Methods.APIPointProducts;

/**
 * The data API's groups of calls.
 */
public final class VelocityWeatherAPI {
    private VelocityWeatherAPI() {
    }

    @NonNull
    public static APIGeocode geocode() {
        return new APIGeocode();
    }

    @NonNull
    public static APIPointProducts pointProducts() {
        return new APIPointProducts();
    }
}
