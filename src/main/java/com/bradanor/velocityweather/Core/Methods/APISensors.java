/*
 * Builds the station request over a map area, sending only its bbox and reading the answer with
 * SensorParser into a SensorArray.
 */
package com.bradanor.velocityweather.Core.Methods;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.SensorArray;
import com.bradanor.velocityweather.Core.Parsers.Miscellaneous.SensorParser;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Builds requests for weather stations.
 */
public class APISensors extends APIBase {
    /**
     * The stations in the area, each with its last observation.
     */
    public TextProductRequest<SensorArray> getSensors(@NonNull LatLngBounds bounds) {
        // The path is the observation region endpoint; no station filter or count limit is sent.
        return new TextProductRequest<>("reports/observation/region.json", buildBoundsParameters(bounds), new SensorParser());
    }
}
