/*
 * Turns a map area into the region query parameter that the subclasses hand to their requests.
 */
package com.bradanor.velocityweather.Core.Methods;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.APIParameters;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Base of the groups of data API calls.
 */
public abstract class APIBase {
    /**
     * The area as the bbox query parameter, "west,south,east,north"; west is greater than east
     * when the area crosses the antimeridian.
     */
    @NonNull
    protected static APIParameters buildBoundsParameters(@NonNull LatLngBounds bounds) {
        final APIParameters parameters = new APIParameters();
        // LatLng(20.0, -10.5) to LatLng(40.0, 30.25) gives "-10.5,20.0,30.25,40.0": each corner is
        // written longitude first, in Double's string form.
        parameters.put("bbox", bounds.southwest.longitude + "," + bounds.southwest.latitude + ","
                + bounds.northeast.longitude + "," + bounds.northeast.latitude);
        return parameters;
    }
}
