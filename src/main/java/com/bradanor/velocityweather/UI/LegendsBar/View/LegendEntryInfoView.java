/*
 * Shows a legend value as text on a rounded patch of that value's colour, with black or white text
 * chosen by how bright the colour is.
 */
package com.bradanor.velocityweather.UI.LegendsBar.View;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The bubble that names the legend value under the finger, on that value's colour.
 */
public class LegendEntryInfoView extends TextView {
    public LegendEntryInfoView(Context context) {
        super(context);
    }

    public LegendEntryInfoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds a new background on every call, so each call's colour replaces the last one.
     */
    public void setParams(@NonNull String value, int color) {
        setText(value);

        // Scales the dp sizes to pixels. At density 2, the corners are 8 px and the stroke is 2
        // px.
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(4 * density);
        // The stroke width is density cut to a whole number, so a density of 1.5 gives 1 px.
        background.setStroke((int) density, Color.DKGRAY);
        setBackground(background);

        // Dark text on light colours, light text on dark ones.
        int brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        setTextColor(brightness > 140 ? Color.BLACK : Color.WHITE);
    }
}
