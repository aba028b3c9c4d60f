/*
 * Static helpers for drawing a station model. drawBarb strokes one line with a paint the caller
 * passes in and reuses, and getColor turns an observation's visibility and raw METAR into a
 * flight-category color.
 */
package com.bradanor.velocityweather.Map.Layers.Sensors.Advanced;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Utilities.FlightCategoryHelper;

/**
 * Draws the strokes of a station model's wind barb and picks the station's color.
 */
public final class WindBarbRenderer {
    private WindBarbRenderer() {
    }

    /**
     * Draws one stroke from a to b, 2dp wide, in the color. A barb (roundCap) ends rounded; the
     * staff ends square, so that it meets the station circle flush.
     */
    public static void drawBarb(@NonNull Canvas canvas, @NonNull Paint paint, float scale,
                                @NonNull Point a, @NonNull Point b, @ColorInt int color, boolean roundCap) {
        // drawBarb overwrites the style, width, cap and color of the shared paint, so a caller
        // cannot rely on the paint's earlier settings after the call.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * scale);
        paint.setStrokeCap(roundCap ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        paint.setColor(color);
        canvas.drawLine(a.x, a.y, b.x, b.y, paint);
    }

    /**
     * The color of the station's flight category: green VFR, blue MVFR, red IFR, magenta LIFR;
     * dark gray when the visibility is unknown.
     */
    @ColorInt
    public static int getColor(@NonNull Condition condition) {
        if (condition.visibility == null) {
            return Color.DKGRAY;
        }

        // Visibility is in meters.
        double miles = condition.visibility.getSourceValue() * 0.000621371204033494;
        switch (FlightCategoryHelper.getFlightCategory(condition.rawMetar, miles)) {
            case 0:
                return 0xFF00A000;
            case 1:
                return 0xFF0000FF;
            case 2:
                return 0xFFFF0000;
            // Category 3 and any other value land here, so anything outside 0 to 2 is drawn
            // magenta.
            default:
                return 0xFFFF00FF;
        }
    }
}
