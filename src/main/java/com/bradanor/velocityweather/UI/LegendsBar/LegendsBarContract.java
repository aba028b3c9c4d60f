package com.bradanor.velocityweather.UI.LegendsBar;

import androidx.annotation.NonNull;

import java.util.Set;

/**
 * What the legends bar's presenter asks of its view.
 */
public interface LegendsBarContract {
    interface View {
        /** No product on the map has a legend. */
        void showEmptyLegendsBar();

        /** The legends of the products on the map, in the products' order. */
        void showLegends(@NonNull Set<LegendItem> legendItems);
    }
}
