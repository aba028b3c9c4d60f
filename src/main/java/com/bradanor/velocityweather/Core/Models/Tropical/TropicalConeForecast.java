/*
 * Holds a storm's name and its cone points, both required at construction, plus optional source,
 * motion, pressure and outline data assigned afterwards.
 */
package com.bradanor.velocityweather.Core.Models.Tropical;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.List;

/**
 * The forecast track and cone of one storm.
 */
public final class TropicalConeForecast extends APIModel {
    /**
     * TropicalConeForecastArray matches against this name when it looks a forecast up.
     */
    @NonNull public final String name;
    @NonNull public final List<TropicalCyclonePoint> points;
    @Nullable public String source;
    @Nullable public String type;
    @Nullable public Date issueTime;
    @Nullable public DataValue direction;
    @Nullable public DataValue speed;
    @Nullable public DataValue pressure;
    /**
     * Optional outline of the cone as a list of coordinates, kept apart from the per-point data in
     * points.
     */
    @Nullable public List<LatLng> polygonPoints;

    public TropicalConeForecast(@NonNull String name, @NonNull List<TropicalCyclonePoint> points) {
        super();
        this.name = name;
        this.points = points;
    }
}
