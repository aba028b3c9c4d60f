/*
 * Holds a storm's name and its ordered past points, both required and final, with an optional
 * issue time set afterwards.
 */
package com.bradanor.velocityweather.Core.Models.Tropical;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.APIModel;

import java.util.Date;
import java.util.List;

/**
 * The past track of one storm.
 */
public final class TropicalHistory extends APIModel {
    /**
     * TropicalHistoryArray looks histories up by this name.
     */
    @NonNull public final String name;
    @NonNull public final List<TropicalCyclonePoint> points;
    @Nullable public Date issueTime;

    public TropicalHistory(@NonNull String name, @NonNull List<TropicalCyclonePoint> points) {
        super();
        this.name = name;
        this.points = points;
    }
}
