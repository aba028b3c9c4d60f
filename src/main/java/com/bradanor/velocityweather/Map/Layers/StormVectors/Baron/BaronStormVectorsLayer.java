/*
 * Supplies the storm vector request for the bounds in view; StormVectorsLayer does all the drawing
 * and handles taps on info windows.
 */
package com.bradanor.velocityweather.Map.Layers.StormVectors.Baron;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.StormVectors.StormVectorArray;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Map.Layers.StormVectors.StormVectorsLayer;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * The storm vectors of the data API's own storm tracking, labelled by threat.
 */
public class BaronStormVectorsLayer extends StormVectorsLayer {
    @NonNull
    @Override
    protected TextProductRequest<StormVectorArray> buildRequest(@NonNull LatLngBounds bounds) {
        return VelocityWeatherAPI.stormVectors().getStormVectors(bounds);
    }
}
