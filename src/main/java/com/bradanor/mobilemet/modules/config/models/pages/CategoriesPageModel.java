/*
 * Reads the RSS page: the shared page fields through PageModel, then one CategoriesFeedModel per
 * entry of feed_list, kept in the array's order.
 */
package com.bradanor.mobilemet.modules.config.models.pages;

import android.content.Context;

import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.config.models.FeedConfigModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The RSS page: one category, with its feed, per tab.
 */
public class CategoriesPageModel extends PageModel {
    public List<CategoriesFeedModel> feed_list = new ArrayList<CategoriesFeedModel>();

    CategoriesPageModel(Context context, JsonObject obj, TabController.TabType type, Map<Long, FeedConfigModel> feeds) {
        super(obj, type);

        // feed_list is read without a has() check, so the object must hold it; an empty array
        // gives a page with no categories.
        for (JsonElement element : obj.getAsJsonArray("feed_list")) {
            feed_list.add(new CategoriesFeedModel(context, element.getAsJsonObject(), feeds));
        }
    }
}
