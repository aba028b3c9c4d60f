/*
 * Holds the moon's state as three final, non-null values fixed by the constructor.
 */
package com.bradanor.velocityweather.Core.Models.Astronomy;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;

import java.util.Date;

/**
 * The moon's phase, the time of its new moon and how much of it is lit.
 */
public final class MoonPhase extends APIModel {
    /**
     * One of the eight phase names, from "New" through "Waning Crescent".
     */
    @NonNull
    public final String phase;

    /**
     * The time of the new moon, as the Date passed to the constructor.
     */
    @NonNull
    public final Date newMoon;

    /**
     * How much of the moon is lit, kept as a DataValue rather than a bare number.
     */
    @NonNull
    public final DataValue illuminated;

    public MoonPhase(@NonNull String phase, @NonNull Date newMoon, @NonNull DataValue illuminated) {
        this.phase = phase;
        this.newMoon = newMoon;
        this.illuminated = illuminated;
    }
}
