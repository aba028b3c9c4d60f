/*
 * An immutable pair stored as a marker's tag, so a tapped marker leads back to its station and to
 * the exact observation its icon and info window were drawn from.
 */
package com.bradanor.velocityweather.Map.Layers.Sensors;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Sensor;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;

/**
 * A station as its markers show it: the station and the observation drawn.
 */
public class SensorModel {
    @NonNull public final Sensor sensor;
    @NonNull public final Condition condition;

    public SensorModel(@NonNull Sensor sensor, @NonNull Condition condition) {
        this.sensor = sensor;
        this.condition = condition;
    }
}
