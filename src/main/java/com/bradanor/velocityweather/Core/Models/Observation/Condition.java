/*
 * Holds one weather observation in public, mutable fields. Every field is null until set, except
 * daylight, a primitive that starts false.
 */
package com.bradanor.velocityweather.Core.Models.Observation;

import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;

/**
 * The weather observed at a point or a station. Any field the observation lacks stays null.
 */
public class Condition extends APIModel {
    @Nullable public DataValue temperature;
    @Nullable public DataValue dewPoint;
    @Nullable public DataValue windSpeed;
    @Nullable public DataValue windDirection;
    @Nullable public DataValue cloudCover;
    /** Visibility in meters. */
    @Nullable public DataValue visibility;
    @Nullable public String weatherCodeValue;
    @Nullable public String weatherCodeText;
    /**
     * Kept as raw text beside the decoded values above; nothing here parses it.
     */
    @Nullable public String rawMetar;
    public boolean daylight;
}
