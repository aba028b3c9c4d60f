/*
 * Subclasses supply only the request. draw turns each storm vector into an optional fan polygon
 * and a dot marker, both in the color its label selects, and records each marker in markerVectors.
 * onInfoWindowClick looks the tapped marker up in that map to hand its storm to the listener.
 * clear empties the map after the base class's clear, so markers from an earlier draw never
 * resolve to storms.
 */
package com.bradanor.velocityweather.Map.Layers.StormVectors;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.StormVectors.StormVector;
import com.bradanor.velocityweather.Core.Models.StormVectors.StormVectorArray;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.Map.Layers.DataLayer;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * The storm vectors in view: each storm a dot in the color of its label, with the fan of the area
 * it is forecast to cross. With info windows on, a storm's marker names it and its movement, and
 * a tap on that window goes to the listener.
 */
public abstract class StormVectorsLayer extends DataLayer<StormVectorArray> {
    /**
     * Hears a tap on the info window of a storm vector's marker.
     */
    public interface OnStormVectorInfoWindowClickListener {
        void onStormVectorInfoWindowClick(@NonNull StormVector stormVector);
    }

    /**
     * Sixteen compass points, 22.5 degrees apart, starting at north and going clockwise.
     */
    private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    /**
     * Lets onInfoWindowClick find the storm behind a marker; it is filled only in draw and emptied
     * only in clear.
     */
    private final Map<Marker, StormVector> markerVectors = new HashMap<>();

    @Nullable
    private OnStormVectorInfoWindowClickListener listener;

    /**
     * Hears taps on the info windows of this layer's storms; null stops hearing them.
     */
    public void setOnStormVectorInfowWindowClickListener(@Nullable OnStormVectorInfoWindowClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void draw(@NonNull StormVectorArray stormVectors) {
        for (StormVector stormVector : stormVectors) {
            int color = getColor(stormVector.label);
            if (stormVector.fan != null) {
                // The fill keeps the red, green and blue of the label color and sets alpha to
                // 0x40, so 0xFFFF0000 becomes 0x40FF0000, a faint red under the full red outline.
                addPolygon(new PolygonOptions()
                        .addAll(stormVector.fan.polygonPoints)
                        .strokeColor(color)
                        .strokeWidth(2 * getScale())
                        .fillColor(color & 0x00FFFFFF | 0x40000000)
                        .zIndex(getZIndex()));
            }

            MarkerOptions options = new MarkerOptions()
                    .position(stormVector.coordinate)
                    .anchor(.5f, .5f)
                    .icon(dotIcon(12, color))
                    .zIndex(getZIndex());
            if (useInfoWindow) {
                options.title(stormVector.getTitle()).snippet(getMovement(stormVector));
            }
            // The entry is keyed by the marker that addMarker returns, so onInfoWindowClick can
            // look up the storm from the clicked marker.
            markerVectors.put(addMarker(options), stormVector);
        }
    }

    @Override
    protected void clear() {
        super.clear();
        markerVectors.clear();
    }

    @Override
    protected void onInfoWindowClick(Marker marker) {
        StormVector stormVector = markerVectors.get(marker);
        // A marker not found in markerVectors is ignored, and so is any tap while no listener is
        // set.
        if (stormVector != null && listener != null) {
            listener.onStormVectorInfoWindowClick(stormVector);
        }
    }

    /**
     * Red for tornadoes, orange for rotation, green for hail, blue for wind, yellow for other
     * storms.
     */
    @ColorInt
    private static int getColor(@NonNull String label) {
        // The label must not be null, because a switch on a null String throws
        // NullPointerException; any label not listed falls to yellow.
        switch (label) {
            case "Tornado High":
            case "TVS":
                return 0xFFFF0000;
            case "Tornado Low":
            case "MESO":
                return 0xFFFF8C00;
            case "Hail":
            case "Extreme Hail":
            case "Severe Hail":
            case "NWS Hail":
                return 0xFF00C000;
            case "High winds":
                return 0xFF1E90FF;
            default:
                return 0xFFFFD700;
        }
    }

    /**
     * Such as "Moving ENE at 35 mph"; null when the heading or speed is unknown.
     */
    @Nullable
    private static String getMovement(@NonNull StormVector stormVector) {
        if (stormVector.heading == null || stormVector.speed == null) {
            return null;
        }
        // Folds any heading into the range 0 to 360, so -10 gives 350. Dividing by 22.5 and
        // rounding picks the nearest compass point, and the final modulo turns 16 (headings of
        // 348.75 and up) back into N. For example, 67 gives 2.98, which rounds to 3, ENE.
        double heading = (stormVector.heading.getSourceValue() % 360 + 360) % 360;
        return "Moving " + COMPASS[(int) Math.round(heading / 22.5) % COMPASS.length] + " at "
                + stormVector.speed.getDescription(Units.KilometerPerHour, Units.MilePerHour);
    }
}
