package com.bradanor.velocityweather.Map.Layers.NWSWatchesWarnings;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.NWS.AlertPolygon;
import com.bradanor.velocityweather.Core.Models.NWS.AlertPolygonArray;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Map.Layers.DataLayer;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

/**
 * The areas of the watches, warnings and advisories in view, shaded in the color of their kind.
 */
public class WatchesWarningsLayer extends DataLayer<AlertPolygonArray> {
    @NonNull
    @Override
    protected TextProductRequest<AlertPolygonArray> buildRequest(@NonNull LatLngBounds bounds) {
        return VelocityWeatherAPI.nws().getWatchesWarnings(bounds);
    }

    @Override
    protected void draw(@NonNull AlertPolygonArray alerts) {
        for (AlertPolygon alert : alerts) {
            addPolygon(new PolygonOptions()
                    .addAll(alert.polygon)
                    .strokeColor(alert.color)
                    .strokeWidth(getScale())
                    .fillColor(alert.color & 0x00FFFFFF | 0x60000000)
                    .zIndex(getZIndex()));
        }
    }
}
