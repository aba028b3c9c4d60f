/*
 * Holds one earthquake. The constructor fixes id, coordinate and magnitude, while time, depth and
 * place are public, non-final fields left null until a caller assigns them.
 */
package com.bradanor.velocityweather.Core.Models.Earthquakes;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/**
 * An earthquake: where and when it struck and how strong it was. Any field the data API leaves
 * out stays null.
 */
public final class Earthquake extends APIModel {
    @NonNull public final String id;
    @NonNull public final LatLng coordinate;
    /**
     * A primitive, so it is always present; no scale or unit is fixed here.
     */
    public final double magnitude;
    @Nullable public Date time;
    @Nullable public DataValue depth;

    /**
     * Where it struck, in words, such as "6 km SW of New Madrid, MO".
     */
    @Nullable public String place;

    public Earthquake(@NonNull String id, @NonNull LatLng coordinate, double magnitude) {
        super();
        this.id = id;
        this.coordinate = coordinate;
        this.magnitude = magnitude;
    }
}
