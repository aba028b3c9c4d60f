/*
 * Holds one hour's forecast in public, mutable fields that stay null until set.
 */
package com.bradanor.velocityweather.Core.Models.Forecasts;

import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;

import java.util.Date;

/**
 * The forecast for one hour.
 */
public class HourlyForecast extends APIModel {
    @Nullable public Date validBegin;
    @Nullable public DataValue temperature;
    @Nullable public String weatherCodeValue;
    /**
     * A primitive, so an hour where it was never set reads false.
     */
    public boolean daylight;
}
