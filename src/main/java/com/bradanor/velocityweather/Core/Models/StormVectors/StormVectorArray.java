/*
 * Typed list of storm vectors, built by passing an already parsed list to the shared base list
 * constructor.
 */
package com.bradanor.velocityweather.Core.Models.StormVectors;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.APIList;

/**
 * The storm vectors of one product, in the order the data API gave them.
 */
public final class StormVectorArray extends APIList<StormVector> {
    public StormVectorArray(@NonNull APIList<StormVector> list) {
        super(list);
    }
}
