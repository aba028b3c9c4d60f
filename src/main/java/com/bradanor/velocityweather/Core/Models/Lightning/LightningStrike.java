/*
 * Holds one lightning strike as two final, non-null fields set by the constructor.
 */
package com.bradanor.velocityweather.Core.Models.Lightning;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.APIModel;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/**
 * One lightning strike: where and when it struck.
 */
public final class LightningStrike extends APIModel {
    @NonNull public final LatLng coordinate;
    /**
     * The Date is stored as passed, so changing that object afterwards changes this strike's time.
     */
    @NonNull public final Date time;

    public LightningStrike(@NonNull LatLng coordinate, @NonNull Date time) {
        super();
        this.coordinate = coordinate;
        this.time = time;
    }
}
