/*
 * Gives a list of Earthquake its own type; the constructor just passes an existing APIList to the
 * APIList constructor.
 */
package com.bradanor.velocityweather.Core.Models.Earthquakes;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.APIList;

/**
 * The earthquakes of one report, in the order the data API gave them.
 */
public final class EarthquakeArray extends APIList<Earthquake> {
    public EarthquakeArray(@NonNull APIList<Earthquake> list) {
        super(list);
    }
}
