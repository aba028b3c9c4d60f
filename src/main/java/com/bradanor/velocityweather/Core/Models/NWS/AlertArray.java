/*
 * Gives a list of Alert its own type; the constructor passes an existing APIList straight to
 * APIList.
 */
package com.bradanor.velocityweather.Core.Models.NWS;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.APIList;

/**
 * The alerts in force at a point, in the order the data API gave them.
 */
public final class AlertArray extends APIList<Alert> {
    public AlertArray(@NonNull APIList<Alert> list) {
        super(list);
    }
}
