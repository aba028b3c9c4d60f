/*
 * Typed list of hurricane hunters, made from a parsed list handed to the shared base list
 * constructor.
 */
package com.bradanor.velocityweather.Core.Models.Tropical;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.APIList;

/**
 * The hurricane hunters of one report.
 */
public final class HurricaneHunterArray extends APIList<HurricaneHunter> {
    public HurricaneHunterArray(@NonNull APIList<HurricaneHunter> list) {
        super(list);
    }
}
