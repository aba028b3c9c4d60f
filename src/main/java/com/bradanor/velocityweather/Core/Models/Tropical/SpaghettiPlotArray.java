/*
 * Typed list of spaghetti plots, built by passing an already parsed list to the base list.
 */
package com.bradanor.velocityweather.Core.Models.Tropical;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.APIList;

/**
 * The spaghetti plots of one report.
 */
public final class SpaghettiPlotArray extends APIList<SpaghettiPlot> {
    public SpaghettiPlotArray(@NonNull APIList<SpaghettiPlot> list) {
        super(list);
    }
}
