/*
 * Reads the home page: the shared page fields, then each tile through HomeTile.fromJson, which
 * picks the tile's model class by its type.
 */
package com.bradanor.mobilemet.modules.config.models.pages;

import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.config.models.tiles.HomeTile;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The home page: its tiles in the order the rows show them.
 */
public class HomePageModel extends PageModel {
    public List<HomeTile> tiles = new ArrayList<HomeTile>();

    HomePageModel(JsonObject obj, TabController.TabType type) {
        super(obj, type);

        // Without "tiles" the page keeps an empty list, never null.
        if (obj.has("tiles")) {
            for (JsonElement element : obj.getAsJsonArray("tiles")) {
                tiles.add(HomeTile.fromJson(element.getAsJsonObject()));
            }
        }
    }
}
