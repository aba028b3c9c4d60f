/*
 * Holds a map product's colour key as a name and palettes of value and colour entries, all final
 * and set by constructors. getColors flattens one palette's entries into a plain int array,
 * keeping the entries' order.
 */
package com.bradanor.velocityweather.Core.Models.Miscellaneous;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.APIModel;

import java.util.List;

/**
 * The colour key of a map product: its name and one or more palettes, each a run of values and
 * the colours they are drawn in, lowest value first.
 */
public final class Legend extends APIModel {
    /** The product's name, such as "Radar". */
    @NonNull
    public final String name;

    /**
     * Kept as the list passed in; the constructor does not copy it.
     */
    @NonNull
    public final List<LegendPalette> palettes;

    public Legend(@NonNull String name, @NonNull List<LegendPalette> palettes) {
        this.name = name;
        this.palettes = palettes;
    }

    /**
     * One run of values and their colours.
     */
    public static final class LegendPalette {
        @NonNull
        public final List<LegendEntry> items;

        public LegendPalette(@NonNull List<LegendEntry> items) {
            this.items = items;
        }

        /** The items' colours, in order. */
        @NonNull
        public int[] getColors() {
            // Sized to the item count, so an empty palette gives an empty array. A new array is
            // made on every call, so callers can change it freely.
            int[] colors = new int[items.size()];
            for (int i = 0; i < colors.length; i++) {
                // Index i of the result matches items.get(i), which keeps each colour aligned with
                // its value.
                colors[i] = items.get(i).color;
            }
            return colors;
        }
    }

    /**
     * A value, as it is read ("20 dBZ"), and the ARGB colour it is drawn in.
     */
    public static final class LegendEntry {
        @NonNull
        public final String value;
        public final int color;

        public LegendEntry(@NonNull String value, int color) {
            this.value = value;
            this.color = color;
        }
    }
}
