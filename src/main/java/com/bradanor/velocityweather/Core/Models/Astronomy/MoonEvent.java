/*
 * Holds one timed moon event; both fields are final and non-null, set once by the constructor.
 */
package com.bradanor.velocityweather.Core.Models.Astronomy;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.APIModel;

import java.util.Date;

/**
 * One rise, set or transit of the moon.
 */
public final class MoonEvent extends APIModel {
    /**
     * "Rise", "Set" or "Transit".
     */
    @NonNull
    public final String type;

    /**
     * The moment of the event, kept as the Date passed in.
     */
    @NonNull
    public final Date time;

    public MoonEvent(@NonNull String type, @NonNull Date time) {
        this.type = type;
        this.time = time;
    }
}
