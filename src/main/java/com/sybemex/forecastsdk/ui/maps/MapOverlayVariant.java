/*
 * Holds, for one product, a UTC offset with its tile config name and its own id; the fields are
 * fixed once built.
 */
package com.sybemex.forecastsdk.ui.maps;

/**
 * A product's config for one UTC offset, such as "ZMinus5-Standard-Mercator".
 */
class MapOverlayVariant {
    final int utcOffset;
    final String configName;
    final int id;

    MapOverlayVariant(int utcOffset, String configName, int id) {
        this.utcOffset = utcOffset;
        this.configName = configName;
        this.id = id;
    }
}
