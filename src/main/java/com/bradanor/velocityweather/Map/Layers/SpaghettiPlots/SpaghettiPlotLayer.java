/*
 * Fetches every storm's model tracks once, without regard to the map bounds. It draws each model
 * of each storm as its own polyline, in the model's color, 2dp wide and at the layer's z-index.
 * The points are added in the order the model lists them.
 */
package com.bradanor.velocityweather.Map.Layers.SpaghettiPlots;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlot;
import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlotArray;
import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlotModel;
import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlotPoint;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Map.Layers.DataLayer;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * The forecast models' tracks of the active tropical storms, each a line in its model's color.
 */
public class SpaghettiPlotLayer extends DataLayer<SpaghettiPlotArray> {
    /**
     * Storms whose last report is older than this many hours are no longer active.
     */
    private static final int MAX_AGE = 24;

    @NonNull
    @Override
    protected TextProductRequest<SpaghettiPlotArray> buildRequest(@NonNull LatLngBounds bounds) {
        // The bounds are not used; only MAX_AGE shapes the request, so the same storms come back
        // wherever the map is.
        return VelocityWeatherAPI.tropical().getSpaghettiPlots(MAX_AGE);
    }

    /**
     * The storms do not depend on the area on view, so they are fetched only when the layer is
     * created.
     */
    @Override
    protected void onCameraIdle() {
    }

    @Override
    protected void draw(@NonNull SpaghettiPlotArray plots) {
        for (SpaghettiPlot plot : plots) {
            for (SpaghettiPlotModel model : plot.models) {
                // There is one polyline per model, so a storm with five models gives five lines
                // that share the layer's z-index.
                PolylineOptions options = new PolylineOptions()
                        .color(model.color)
                        .width(2 * getScale())
                        .zIndex(getZIndex());
                for (SpaghettiPlotPoint point : model.points) {
                    options.add(point.coordinate);
                }
                addPolyline(options);
            }
        }
    }
}
