/*
 * Pairs a product code with its legend. Identity is the code alone.
 */
package com.bradanor.velocityweather.UI.LegendsBar;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Legend;

/**
 * The legend of one product on the map. Two items are equal when their product codes are.
 */
public final class LegendItem {
    @NonNull
    public final String code;

    @NonNull
    public final Legend legend;

    public LegendItem(@NonNull String code, @NonNull Legend legend) {
        this.code = code;
        this.legend = legend;
    }

    @Override
    public boolean equals(Object o) {
        // The legend is left out of equality, so a set holds one item per code whatever its
        // legend.
        return o instanceof LegendItem && code.equals(((LegendItem) o).code);
    }

    @Override
    public int hashCode() {
        // Hashes the code only, to match equals.
        return code.hashCode();
    }
}
