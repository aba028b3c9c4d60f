/*
 * Holds one day's sun events: the type is fixed at construction, while the times are public and
 * mutable and are set after it.
 */
package com.bradanor.velocityweather.Core.Models.Astronomy;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.APIModel;

import java.util.Date;

/**
 * The sun's events of one day. Times the data API leaves out, as in a polar day or night, stay
 * null.
 */
public final class SunEvents extends APIModel {
    /**
     * "Regular", "Polar day", "Polar night" or "Polar twilight".
     */
    @NonNull
    public final String type;

    @Nullable
    public Date riseTime;

    @Nullable
    public Date setTime;

    @Nullable
    public Date dawnTime;

    @Nullable
    public Date duskTime;

    @Nullable
    public Date noonTime;

    /**
     * Takes only the type; every time starts null until it is assigned.
     */
    public SunEvents(@NonNull String type) {
        this.type = type;
    }
}
