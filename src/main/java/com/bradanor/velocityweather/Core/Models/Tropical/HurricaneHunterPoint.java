/*
 * Value object for one point of an aircraft track. Type, coordinate and time are fixed at
 * construction, while the optional observation fields are public and are assigned afterwards.
 * equals and hashCode read all thirteen fields, so two points match only when every observation
 * matches too.
 */
package com.bradanor.velocityweather.Core.Models.Tropical;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.Objects;

/**
 * One point of an aircraft's track, with the observations reported there.
 */
public final class HurricaneHunterPoint extends APIModel {
    /**
     * AIRPLANE marks the aircraft's current position, BASE every other point of the track.
     */
    public enum Type {
        AIRPLANE,
        BASE
    }

    /**
     * These three are required and final, so they never change; every field below may be set,
     * changed or left null after construction.
     */
    @NonNull public final Type type;
    @NonNull public final LatLng coordinate;
    @NonNull public final Date time;
    @Nullable public String weatherType;
    @Nullable public String comments;
    /**
     * DataValue fields are compared through DataValue's own equals, so point equality depends on
     * how DataValue defines it.
     */
    @Nullable public DataValue altitude;
    @Nullable public DataValue windSpeed;
    @Nullable public DataValue windDirection;
    @Nullable public String windReport;
    @Nullable public DataValue temperature;
    @Nullable public String turbulenceFrequency;
    @Nullable public String turbulenceLocation;
    @Nullable public String turbulenceType;

    public HurricaneHunterPoint(@NonNull Type type, @NonNull LatLng coordinate, @NonNull Date time) {
        super();
        this.type = type;
        this.coordinate = coordinate;
        this.time = time;
    }

    /**
     * Points are equal when all their fields are; hashCode hashes the same fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Exact class comparison instead of instanceof; since the class is final, the two give the
        // same answer.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HurricaneHunterPoint that = (HurricaneHunterPoint) o;
        // Enum constants are singletons, so == is enough for type; the nullable fields go through
        // Objects.equals, which treats two nulls as equal.
        return type == that.type &&
                Objects.equals(coordinate, that.coordinate) &&
                Objects.equals(time, that.time) &&
                Objects.equals(weatherType, that.weatherType) &&
                Objects.equals(comments, that.comments) &&
                Objects.equals(altitude, that.altitude) &&
                Objects.equals(windSpeed, that.windSpeed) &&
                Objects.equals(windDirection, that.windDirection) &&
                Objects.equals(windReport, that.windReport) &&
                Objects.equals(temperature, that.temperature) &&
                Objects.equals(turbulenceFrequency, that.turbulenceFrequency) &&
                Objects.equals(turbulenceLocation, that.turbulenceLocation) &&
                Objects.equals(turbulenceType, that.turbulenceType);
    }

    @Override
    public int hashCode() {
        // The hash covers the mutable fields too, so changing one after the point is stored in a
        // hash set or used as a map key changes its hash, and the entry can no longer be found.
        return Objects.hash(type, coordinate, time, weatherType, comments, altitude, windSpeed,
                windDirection, windReport, temperature, turbulenceFrequency, turbulenceLocation,
                turbulenceType);
    }
}
