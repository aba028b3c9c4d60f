/*
 * Gives a list of DailyForecast its own type; the constructor passes an existing APIList straight
 * to APIList.
 */
package com.bradanor.velocityweather.Core.Models.Forecasts;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.APIList;

/**
 * The days of a daily forecast, starting today.
 */
public final class DailyForecastArray extends APIList<DailyForecast> {
    public DailyForecastArray(@NonNull APIList<DailyForecast> list) {
        super(list);
    }
}
