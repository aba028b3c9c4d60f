/*
 * Holds one alert area. The constructor fixes the id, outline and draw colour, while code, event
 * and the two times are public, mutable and null until assigned.
 */
package com.bradanor.velocityweather.Core.Models.NWS;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.APIModel;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.List;

/**
 * The area of an alert in force, drawn in the color of its kind. Any field the data API leaves
 * out stays null.
 */
public final class AlertPolygon extends APIModel {
    @NonNull public final String id;

    /**
     * The outline of the area; the ring need not repeat its first point.
     */
    @NonNull public final List<LatLng> polygon;

    @ColorInt public final int color;

    /**
     * The kind of alert as a code, such as "TOR".
     */
    @Nullable public String code;

    /**
     * The kind of alert in words, such as "Tornado Warning".
     */
    @Nullable public String event;

    @Nullable public Date issueTime;
    @Nullable public Date expireTime;

    public AlertPolygon(@NonNull String id, @NonNull List<LatLng> polygon, @ColorInt int color) {
        super();
        this.id = id;
        this.polygon = polygon;
        this.color = color;
    }
}
