/*
 * Holds one geocoded place. The constructor fixes city and coordinate, while state, country and
 * timezone are public, mutable and null until assigned.
 */
package com.bradanor.velocityweather.Core.Models.Miscellaneous;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.APIModel;
import com.google.android.gms.maps.model.LatLng;

/**
 * A named place the geocoder found.
 */
public final class Placemark extends APIModel {
    @NonNull public final String city;
    /**
     * Fixed at construction along with city.
     */
    @NonNull public final LatLng coordinate;
    @Nullable public String state;
    @Nullable public String country;
    /** The place's time zone id, such as "America/Chicago". */
    @Nullable public String timezone;

    public Placemark(@NonNull String city, @NonNull LatLng coordinate) {
        this.city = city;
        this.coordinate = coordinate;
    }
}
