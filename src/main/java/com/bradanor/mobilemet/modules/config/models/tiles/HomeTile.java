/*
 * Reads one home page tile from its config object. fromJson turns the "type" string into a Type
 * and chooses the model class. Every class runs the constructor here, so size and label are always
 * read the same way. The fields are final and set once, and views reach them only through the
 * getters.
 */
package com.bradanor.mobilemet.modules.config.models.tiles;

import com.bradanor.mobilemet.Util;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * A tile of the home page: its kind, its width in a row and its label.
 */
public class HomeTile {

    public enum TileSize {
        QUARTER,
        HALF,
        FULL
    }

    /**
     * The kinds of tile. TiledHomeFragment picks the tile view by ordinal, so keep this order. A
     * config type "std-rss-article" names STD_RSS_ARTICLE.
     */
    public enum Type {
        STD_ALERTS,
        STD_RSS,
        STD_TWITTER,
        STD_MAP,
        STD_WEB,
        STD_EXT_WEB,
        STD_MEDIA,
        STD_UGC,
        STD_CONDITIONS,
        STD_ADS,
        STD_RSS_ARTICLE
    }

    private final Type type;
    private final TileSize size;
    private final String label;

    protected HomeTile(JsonObject obj, Type type) {
        this.type = type;
        size = Util.Json.get_optional_size(obj);
        label = Util.Json.get_optional_string(obj, "label", null);
    }

    /**
     * Reads a tile of the kind its "type" names: map tiles, web and external web tiles and ad
     * tiles get their own models.
     */
    public static HomeTile fromJson(JsonObject obj) {
        String typeName = Util.Json.get_required_string(obj, "type");
        // Example: "std-ext-web" becomes STD_EXT_WEB, which gets a WebViewTileModel. Locale.US
        // keeps the upper-casing independent of the device locale, and a name with no constant
        // makes valueOf throw IllegalArgumentException.
        Type type = Type.valueOf(typeName.toUpperCase(Locale.US).replace('-', '_'));

        switch (type) {
            case STD_MAP:
                return new MapTileModel(obj, type);
            case STD_WEB:
            case STD_EXT_WEB:
                return new WebViewTileModel(obj, type);
            case STD_ADS:
                return new AdTileModel(obj, type);
            // Kinds with no settings of their own, such as alerts or conditions, get a plain
            // HomeTile.
            default:
                return new HomeTile(obj, type);
        }
    }

    public Type getType() {
        return type;
    }

    public TileSize getSize() {
        return size;
    }

    /**
     * The tile's caption, or null when it has none.
     */
    public String getLabel() {
        return label;
    }
}
