/*
 * Reads one tab of the RSS page from its object. The feed is not read from the JSON here but found
 * by id among the feeds already read, so the feeds must be read first.
 */
package com.bradanor.mobilemet.modules.config.models.pages;

import android.content.Context;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.config.models.FeedConfigModel;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * A category of the RSS page: its tab text, the path of its tab icon (null when it has none) and
 * its feed.
 */
public class CategoriesFeedModel {
    public String category;
    public String icon;
    public FeedConfigModel feed;

    CategoriesFeedModel(Context context, JsonObject obj, Map<Long, FeedConfigModel> feeds) {
        category = Util.Json.get_required_string(obj, "category");
        icon = Util.Json.get_optional_icon_resource(context, obj, "icon", null);
        // Throws IllegalArgumentException when the id names no known feed.
        feed = PageModel.getRequiredFeed(obj, feeds);
    }
}
