/*
 * Builds the one earthquake request: the area's bbox plus age and magnitude filters, read by
 * EarthquakeParser into an EarthquakeArray.
 */
package com.bradanor.velocityweather.Core.Methods;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.Models.Earthquakes.EarthquakeArray;
import com.bradanor.velocityweather.Core.Parsers.Earthquakes.EarthquakeParser;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Builds requests for earthquake reports.
 */
public class APIEarthquakes extends APIBase {
    /**
     * The earthquakes in the area in the last maxAge hours, of magnitude minMagnitude or more.
     */
    public TextProductRequest<EarthquakeArray> getEarthquakes(
        @NonNull LatLngBounds bounds,
        @IntRange(from = 0) int maxAge,
        float minMagnitude)
    {
        final APIParameters parameters = buildBoundsParameters(bounds);
        // The annotation is a lint hint only; nothing here rejects a negative maxAge, which is
        // sent as written.
        parameters.put("max_age", Integer.toString(maxAge));
        // Float.toString gives 3f as "3.0" and 2.5f as "2.5", and a magnitude below 0.001 comes
        // out in E notation.
        parameters.put("min_magnitude", Float.toString(minMagnitude));

        return new TextProductRequest<>("reports/earthquakes/region.json", parameters, new EarthquakeParser());
    }
}
