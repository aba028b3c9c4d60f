/*
 * Holds one parsed product as immutable fields: whether it is a primary overlay or a secondary
 * layer, its code, tile config and legend, and its transparency and animation timing. It also
 * records where selecting the product pans the map and an optional table of configs per UTC
 * offset.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.util.SparseArray;

/**
 * One product of the map product config: a primary overlay or a secondary (severe) layer, with
 * how it is drawn and animated. MapProductParser makes them; MapProductController reads them.
 */
class MapProductEntry {

    enum ProductType {
        OVERLAY,
        SEVERE
    }

    /** Ordinal in the config, unique across primary and secondary entries. */
    final int id;
    final String displayName;
    /** The data API's product code, such as "radar". */
    final String code;
    /** The tile config, such as "Standard-Mercator". */
    final String config;
    /** The name of the product's legend drawable, such as "legend_radar". */
    final String legend;
    /** Transparency in percent, 0 opaque. */
    final int transparency;
    /** Seconds between the product's instances; 0 when not given. */
    final int deltaSeconds;
    final int futureFrames;
    final int pastFrames;
    /** Where selecting the product centers the map; -1000 when it doesn't. */
    final double panLat;
    /**
     * Read together with panLat, whose value of -1000 means the product does not pan the map.
     */
    final double panLon;
    final int zoomLevel;
    final boolean defaultProduct;
    final ProductType type;
    final boolean animated;
    final boolean alert;
    /** The config variants by UTC offset; null when there are none. */
    final SparseArray<MapOverlayVariant> utcVariants;

    /**
     * Every value is passed by position, and several neighbours share a type, such as
     * deltaSeconds, futureFrames and pastFrames, or panLat and panLon. Swapped arguments therefore
     * still compile, so callers must keep this order.
     */
    MapProductEntry(int id, String displayName, String code, String config, String legend,
                    int transparency, int deltaSeconds, int futureFrames, int pastFrames,
                    double panLat, double panLon, int zoomLevel, boolean defaultProduct,
                    ProductType type, boolean animated, boolean alert,
                    SparseArray<MapOverlayVariant> utcVariants) {
        this.id = id;
        this.displayName = displayName;
        this.code = code;
        this.config = config;
        this.legend = legend;
        this.transparency = transparency;
        this.deltaSeconds = deltaSeconds;
        this.futureFrames = futureFrames;
        this.pastFrames = pastFrames;
        this.panLat = panLat;
        this.panLon = panLon;
        this.zoomLevel = zoomLevel;
        this.defaultProduct = defaultProduct;
        this.type = type;
        this.animated = animated;
        this.alert = alert;
        this.utcVariants = utcVariants;
    }
}
