/*
 * Gives a parsed list of moon events its own type, sharing the parser's list rather than copying
 * it.
 */
package com.bradanor.velocityweather.Core.Models.Astronomy;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.APIList;

/**
 * The moon's events, in the order the data API gave them.
 */
public final class MoonEventArray extends APIList<MoonEvent> {
    public MoonEventArray(@NonNull APIList<MoonEvent> list) {
        super(list);
    }
}
