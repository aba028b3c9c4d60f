/*
 * Gives a list of LightningStrike its own type; its constructor passes an existing APIList
 * straight on to APIList.
 */
package com.bradanor.velocityweather.Core.Models.Lightning;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.APIList;

/**
 * The lightning strikes of one report, in the order the data API gave them.
 */
public final class LightningStrikeArray extends APIList<LightningStrike> {
    public LightningStrikeArray(@NonNull APIList<LightningStrike> list) {
        super(list);
    }
}
