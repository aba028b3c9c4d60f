/*
 * Holds the sun's place in the sky at one moment as two DataValues and a flag, all final.
 */
package com.bradanor.velocityweather.Core.Models.Astronomy;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;

/**
 * Where the sun stands in the sky, and whether it is daylight.
 */
public final class SunPosition extends APIModel {
    @NonNull
    public final DataValue elevation;

    @NonNull
    public final DataValue azimuth;

    /**
     * True when it is daylight; a plain boolean, so it has no missing state.
     */
    public final boolean daylight;

    public SunPosition(@NonNull DataValue elevation, @NonNull DataValue azimuth, boolean daylight) {
        this.elevation = elevation;
        this.azimuth = azimuth;
        this.daylight = daylight;
    }
}
