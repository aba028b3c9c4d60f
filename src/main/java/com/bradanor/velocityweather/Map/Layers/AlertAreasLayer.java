/*
 * Turns the visible bounds into a request through the function given at construction, and draws
 * each alert of the reply as one polygon. Subclasses choose only the request, the stroke width and
 * the fill alpha.
 */
package com.bradanor.velocityweather.Map.Layers;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.NWS.AlertPolygon;
import com.bradanor.velocityweather.Core.Models.NWS.AlertPolygonArray;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.function.Function;

/**
 * The alert areas that a request finds in view, each outlined in the color of its kind at a width
 * (dp) and filled with that color at an alpha (0xAA000000).
 */
public abstract class AlertAreasLayer extends DataLayer<AlertPolygonArray> {
    private final Function<LatLngBounds, TextProductRequest<AlertPolygonArray>> request;
    private final float width;
    private final int alpha;

    protected AlertAreasLayer(Function<LatLngBounds, TextProductRequest<AlertPolygonArray>> request, float width, int alpha) {
        this.request = request;
        this.width = width;
        this.alpha = alpha;
    }

    @NonNull
    @Override
    protected TextProductRequest<AlertPolygonArray> buildRequest(@NonNull LatLngBounds bounds) {
        return request.apply(bounds);
    }

    @Override
    protected void draw(@NonNull AlertPolygonArray alerts) {
        for (AlertPolygon alert : alerts) {
            // & binds before |, so the fill keeps the alert's RGB and takes alpha as its top byte:
            // 0xFFFF0000 with alpha 0x20000000 gives 0x20FF0000. alpha must carry bits only in its
            // top byte, or they mix into the color. The stroke width is in dp, times the screen
            // density.
            addPolygon(new PolygonOptions()
                    .addAll(alert.polygon)
                    .strokeColor(alert.color)
                    .strokeWidth(width * getScale())
                    .fillColor(alert.color & 0x00FFFFFF | alpha)
                    .zIndex(getZIndex()));
        }
    }
}
