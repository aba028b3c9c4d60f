/*
 * Typed list of cone forecasts with a lookup by storm name; the empty constructor starts a list to
 * fill, and the other wraps a parsed one.
 */
package com.bradanor.velocityweather.Core.Models.Tropical;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.APIList;

/**
 * The cone forecasts of one report.
 */
public final class TropicalConeForecastArray extends APIList<TropicalConeForecast> {
    public TropicalConeForecastArray() {
        super();
    }

    public TropicalConeForecastArray(@NonNull APIList<TropicalConeForecast> list) {
        super(list);
    }

    /**
     * Returns the first cone forecast with that name, or null when there is none.
     */
    @Nullable
    public TropicalConeForecast getTropicalConeForecast(String name) {
        // Linear scan over the base list's items; a null argument never matches, because equals on
        // a non-null string returns false for null.
        for (TropicalConeForecast coneForecast : items) {
            if (coneForecast.name.equals(name)) {
                return coneForecast;
            }
        }
        return null;
    }
}
