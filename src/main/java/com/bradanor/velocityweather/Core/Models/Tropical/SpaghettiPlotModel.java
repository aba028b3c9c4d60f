/*
 * Holds one model's name, its drawing color and the ordered points of its track, all fixed at
 * construction.
 */
package com.bradanor.velocityweather.Core.Models.Tropical;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.APIModel;

import java.util.List;

/**
 * The track one forecast model gives for a storm, drawn in the model's color.
 */
public final class SpaghettiPlotModel extends APIModel {
    @NonNull public final String name;
    @ColorInt public final int color;
    @NonNull public final List<SpaghettiPlotPoint> points;

    public SpaghettiPlotModel(@NonNull String name, @ColorInt int color, @NonNull List<SpaghettiPlotPoint> points) {
        super();
        this.name = name;
        this.color = color;
        this.points = points;
    }
}
