/*
 * Gives the map tile its own class while it reads only the shared tile fields.
 */
package com.bradanor.mobilemet.modules.config.models.tiles;

import com.google.gson.JsonObject;

/**
 * The radar map tile.
 */
public class MapTileModel extends HomeTile {

    MapTileModel(JsonObject obj, Type type) {
        super(obj, type);
    }
}
