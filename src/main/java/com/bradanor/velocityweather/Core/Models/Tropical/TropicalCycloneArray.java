/*
 * Typed list of cyclones, created empty so that items can be added later.
 */
package com.bradanor.velocityweather.Core.Models.Tropical;

import com.bradanor.velocityweather.Core.Models.APIList;

/**
 * The cyclones made by joining cone forecasts and histories by storm name.
 */
public final class TropicalCycloneArray extends APIList<TropicalCyclone> {
    public TropicalCycloneArray() {
        super();
    }
}
