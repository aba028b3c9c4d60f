/*
 * Gives a list of HourlyForecast its own type; the constructor passes an existing APIList straight
 * to APIList.
 */
package com.bradanor.velocityweather.Core.Models.Forecasts;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.APIList;

/**
 * The hours of an hourly forecast, starting with the current hour.
 */
public final class HourlyForecastArray extends APIList<HourlyForecast> {
    public HourlyForecastArray(@NonNull APIList<HourlyForecast> list) {
        super(list);
    }
}
