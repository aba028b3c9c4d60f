package com.bradanor.velocityweather.Map.Layers.NWSAlertPolygons;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.NWS.AlertPolygon;
import com.bradanor.velocityweather.Core.Models.NWS.AlertPolygonArray;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Map.Layers.DataLayer;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

/**
 * The storm-based warning polygons in view, outlined boldly in the color of their kind.
 */
public class AlertPolygonsLayer extends DataLayer<AlertPolygonArray> {
    @NonNull
    @Override
    protected TextProductRequest<AlertPolygonArray> buildRequest(@NonNull LatLngBounds bounds) {
        return VelocityWeatherAPI.nws().getAlertPolygons(bounds);
    }

    @Override
    protected void draw(@NonNull AlertPolygonArray alerts) {
        for (AlertPolygon alert : alerts) {
            addPolygon(new PolygonOptions()
                    .addAll(alert.polygon)
                    .strokeColor(alert.color)
                    .strokeWidth(3 * getScale())
                    // A light tint of the same color inside the outline.
                    .fillColor(alert.color & 0x00FFFFFF | 0x20000000)
                    .zIndex(getZIndex()));
        }
    }
}
