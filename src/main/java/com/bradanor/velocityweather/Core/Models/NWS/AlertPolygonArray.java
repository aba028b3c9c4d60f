/*
 * Gives a list of AlertPolygon its own type; the constructor passes an existing APIList straight
 * to APIList.
 */
package com.bradanor.velocityweather.Core.Models.NWS;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.APIList;

/**
 * The alert areas of one report, in the order the data API gave them.
 */
public final class AlertPolygonArray extends APIList<AlertPolygon> {
    public AlertPolygonArray(@NonNull APIList<AlertPolygon> list) {
        super(list);
    }
}
