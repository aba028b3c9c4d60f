/*
 * Gives a list of Sensor its own type; the constructor passes an existing APIList straight to
 * APIList.
 */
package com.bradanor.velocityweather.Core.Models.Miscellaneous;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.APIList;

/**
 * The stations of one report, in the order the data API gave them.
 */
public final class SensorArray extends APIList<Sensor> {
    public SensorArray(@NonNull APIList<Sensor> list) {
        super(list);
    }
}
