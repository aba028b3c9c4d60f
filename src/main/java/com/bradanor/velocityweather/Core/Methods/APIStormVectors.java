/*
 * Builds two storm-vector requests over a map area. Both send only the bbox and read the answer
 * with StormVectorParser, so one StormVectorArray type covers both trackings.
 */
package com.bradanor.velocityweather.Core.Methods;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.StormVectors.StormVectorArray;
import com.bradanor.velocityweather.Core.Parsers.StormVectors.StormVectorParser;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Builds requests for storm vectors: the storm cells in an area, where they are and how they move.
 */
public class APIStormVectors extends APIBase {
    /**
     * The data API's own storm tracking, each cell typed by its threat ("Hail", "Tornado - High
     * Probability"...).
     */
    public TextProductRequest<StormVectorArray> getStormVectors(@NonNull LatLngBounds bounds) {
        // Takes the same parameters and parser as getNWSStormVectors; only the path differs, so a
        // caller chooses the source by which method it calls.
        return new TextProductRequest<>("reports/storm_vectors/region.json", buildBoundsParameters(bounds), new StormVectorParser());
    }

    /**
     * The National Weather Service radars' storm tracking, each cell flagged by its detections
     * (tvs, meso, hail, severe_hail).
     */
    public TextProductRequest<StormVectorArray> getNWSStormVectors(@NonNull LatLngBounds bounds) {
        return new TextProductRequest<>("reports/storm_vectors/nws/region.json", buildBoundsParameters(bounds), new StormVectorParser());
    }
}
