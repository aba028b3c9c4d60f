/*
 * Holds one day's forecast as two optional halves of the same nested Forecast type, each with its
 * own validity period, values and texts. All fields are public, mutable and null until set.
 */
package com.bradanor.velocityweather.Core.Models.Forecasts;

import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;

import java.util.Date;

/**
 * One day's forecast, in a daytime and a nighttime part; either may be missing.
 */
public class DailyForecast extends APIModel {
    @Nullable public Forecast daytimeForecast;
    @Nullable public Forecast nighttimeForecast;

    /**
     * Used for both halves, so daytime and nighttime carry the same set of fields.
     */
    public static class Forecast {
        @Nullable public Date validBegin;
        @Nullable public Date validEnd;
        @Nullable public DataValue temperature;
        @Nullable public DataValue precipitationProbability;
        @Nullable public String weatherCodeValue;
        @Nullable public String weatherCodeText;
        @Nullable public String description;
        @Nullable public String text;
    }
}
