/*
 * Reads an ad tile from its object: the shared tile fields through HomeTile, then a required ad
 * size and unit, both final and fixed once read.
 */
package com.bradanor.mobilemet.modules.config.models.tiles;

import com.bradanor.mobilemet.Util;
import com.google.gson.JsonObject;

/**
 * A tile that shows an ad: its ad unit and the size of ad it takes.
 */
public class AdTileModel extends HomeTile {

    /**
     * AdTileView forces a banner only for STANDARD.
     */
    public enum AdTileSize {
        STANDARD,
        DOUBLE,
        FULL
    }

    private final AdTileSize adSize;
    private final String unit;

    AdTileModel(JsonObject obj, Type type) {
        super(obj, type);
        adSize = Util.Json.get_required_ad_size(obj, "ad_size");
        unit = Util.Json.get_required_string(obj, "unit");
    }

    public AdTileSize getAdSize() {
        return adSize;
    }

    public String getUnit() {
        return unit;
    }
}
