/*
 * Pairs the optional history and cone forecast of one storm; the one-argument constructors set one
 * part and leave the other null.
 */
package com.bradanor.velocityweather.Core.Models.Tropical;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.APIModel;

/**
 * One storm, joining its past track and its forecast cone. Either part is null when the report
 * lacks it.
 */
public final class TropicalCyclone extends APIModel {
    @Nullable public final TropicalHistory history;
    @Nullable public final TropicalConeForecast coneForecast;

    public TropicalCyclone(@Nullable TropicalHistory history, @Nullable TropicalConeForecast coneForecast) {
        super();
        this.history = history;
        this.coneForecast = coneForecast;
    }

    /**
     * A bare null argument would not compile here, since it fits both one-argument constructors;
     * the two-argument form takes nulls.
     */
    public TropicalCyclone(@NonNull TropicalConeForecast coneForecast) {
        this(null, coneForecast);
    }

    public TropicalCyclone(@NonNull TropicalHistory history) {
        this(history, null);
    }
}
