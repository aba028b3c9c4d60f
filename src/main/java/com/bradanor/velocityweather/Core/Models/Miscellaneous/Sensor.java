/*
 * Pairs one weather station's fixed identity, its id and coordinate set by the constructor, with a
 * name and the last Condition it reported. The name and condition are public, mutable and null
 * until set.
 */
package com.bradanor.velocityweather.Core.Models.Miscellaneous;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A weather station and the last observation it reported.
 */
public final class Sensor extends APIModel {
    /**
     * The station's id, such as "KCAR".
     */
    @NonNull public final String identifier;
    @NonNull public final LatLng coordinate;
    @Nullable public String name;
    /**
     * The Condition object is referenced, not copied, so it is shared with whoever assigned it.
     */
    @Nullable public Condition lastCondition;

    public Sensor(@NonNull String identifier, @NonNull LatLng coordinate) {
        super();
        this.identifier = identifier;
        this.coordinate = coordinate;
    }
}
