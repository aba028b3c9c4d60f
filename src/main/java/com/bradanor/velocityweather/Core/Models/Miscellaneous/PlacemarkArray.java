/*
 * Gives a list of Placemark its own type; the constructor passes an existing APIList straight to
 * APIList. Unlike the other array types, it is not final.
 */
package com.bradanor.velocityweather.Core.Models.Miscellaneous;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.APIList;

/**
 * Places the geocoder found, in the order it gave them.
 */
public class PlacemarkArray extends APIList<Placemark> {
    public PlacemarkArray(@NonNull APIList<Placemark> list) {
        super(list);
    }
}
