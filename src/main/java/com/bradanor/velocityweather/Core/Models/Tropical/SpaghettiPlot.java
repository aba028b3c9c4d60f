/*
 * Groups the per-model tracks of one storm; the model list is required at construction, while
 * name, type and issue time are optional and set afterwards.
 */
package com.bradanor.velocityweather.Core.Models.Tropical;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.APIModel;

import java.util.Date;
import java.util.List;

/**
 * The tracks several forecast models give for one storm.
 */
public final class SpaghettiPlot extends APIModel {
    @NonNull public final List<SpaghettiPlotModel> models;
    @Nullable public String name;
    @Nullable public String type;
    @Nullable public Date issueTime;

    public SpaghettiPlot(@NonNull List<SpaghettiPlotModel> models) {
        super();
        this.models = models;
    }
}
