/*
 * One track point shared by histories and cone forecasts. Position, point type, time and both
 * classification strings are required and final, while winds, cone radius and end points are
 * optional and set afterwards.
 */
package com.bradanor.velocityweather.Core.Models.Tropical;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.List;

/**
 * One point of a cyclone's past track or forecast cone.
 */
public final class TropicalCyclonePoint extends APIModel {
    @NonNull public final LatLng coordinate;

    /**
     * 0 for a history point; in a cone, 1 for the first point and 2 for the following ones.
     */
    public final int type;

    @NonNull public final Date time;
    /**
     * The classification comes as a readable text and a separate id; both are required, so a point
     * cannot be built without them.
     */
    @NonNull public final String classificationText;
    @NonNull public final String classificationId;
    /**
     * The optional winds stay null when the report does not give them.
     */
    @Nullable public DataValue windMaxSustained;
    @Nullable public DataValue windGust;

    /**
     * Cone points only.
     */
    @Nullable public DataValue coneRadius;
    @Nullable public List<LatLng> endPoints;

    public TropicalCyclonePoint(@NonNull LatLng coordinate, int type, @NonNull Date time,
                                @NonNull String classificationText, @NonNull String classificationId) {
        super();
        this.coordinate = coordinate;
        this.type = type;
        this.time = time;
        this.classificationText = classificationText;
        this.classificationId = classificationId;
    }
}
