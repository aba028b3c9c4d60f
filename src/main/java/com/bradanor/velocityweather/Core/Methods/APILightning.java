/*
 * Builds the single lightning request, sending only the area's bbox and reading the answer with
 * LightningStrikeParser into a LightningStrikeArray.
 */
package com.bradanor.velocityweather.Core.Methods;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.Lightning.LightningStrikeArray;
import com.bradanor.velocityweather.Core.Parsers.Lightning.LightningStrikeParser;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Builds requests for lightning reports.
 */
public class APILightning extends APIBase {
    /**
     * The lightning strikes in the area in the last half hour.
     */
    public TextProductRequest<LightningStrikeArray> getLightningStrikes(@NonNull LatLngBounds bounds) {
        // No other filter is sent; the half-hour window is not a parameter of this request.
        return new TextProductRequest<>("reports/lightning/region.json", buildBoundsParameters(bounds), new LightningStrikeParser());
    }
}
