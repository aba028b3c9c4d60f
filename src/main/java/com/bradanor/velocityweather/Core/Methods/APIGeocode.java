/*
 * Builds the geocoder requests: getCities flattens a polygon into one comma list, and getReverse
 * sends a single coordinate. Both read the answer with PlacemarkParser into a PlacemarkArray.
 */
package com.bradanor.velocityweather.Core.Methods;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.PlacemarkArray;
import com.bradanor.velocityweather.Core.Parsers.Miscellaneous.PlacemarkParser;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Builds requests for the geocoder.
 */
public class APIGeocode extends APIBase {
    /**
     * The cities inside the polygon, sent as "lon,lat,lon,lat,...".
     */
    public TextProductRequest<PlacemarkArray> getCities(@NonNull List<LatLng> polygon) {
        Preconditions.checkNotNullOrEmpty(polygon, "polygon cannot be empty");

        StringBuilder points = new StringBuilder();
        for (LatLng point : polygon) {
            // A comma goes only between points, so there is no leading or trailing comma; the
            // first point is not repeated at the end.
            if (points.length() > 0) {
                points.append(',');
            }
            // Longitude comes before latitude: points (40.0, -75.5) and (41.0, -74.0) give
            // "-75.5,40.0,-74.0,41.0".
            points.append(point.longitude).append(',').append(point.latitude);
        }

        // The polygon is the only parameter; no bbox is sent.
        final APIParameters parameters = new APIParameters();
        parameters.put("polygon", points.toString());

        return new TextProductRequest<>("reports/geocode/cities.json", parameters, new PlacemarkParser());
    }

    /**
     * The nearest place to the coordinate, within 150 km; with none that close the request ends in
     * an error.
     */
    public TextProductRequest<PlacemarkArray> getReverse(@NonNull LatLng coordinate) {
        // Unlike getCities, the coordinate goes as two separate parameters, lat and lon, each in
        // Double's string form.
        final APIParameters parameters = new APIParameters();
        parameters.put("lat", Double.toString(coordinate.latitude));
        parameters.put("lon", Double.toString(coordinate.longitude));

        return new TextProductRequest<>("reports/geocode/reverse.json", parameters, new PlacemarkParser());
    }
}
