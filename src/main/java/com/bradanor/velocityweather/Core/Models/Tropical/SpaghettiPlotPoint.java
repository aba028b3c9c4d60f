/*
 * Pairs a map coordinate with a time; both are required and final, so a point never changes after
 * construction.
 */
package com.bradanor.velocityweather.Core.Models.Tropical;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.APIModel;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/**
 * Where one forecast model places the storm at one time.
 */
public final class SpaghettiPlotPoint extends APIModel {
    @NonNull public final LatLng coordinate;
    @NonNull public final Date time;

    public SpaghettiPlotPoint(@NonNull LatLng coordinate, @NonNull Date time) {
        super();
        this.coordinate = coordinate;
        this.time = time;
    }
}
