/*
 * Reads the article page: the shared page fields, then the feed its "feed" id names, which must
 * already be in the feeds map or construction throws IllegalArgumentException.
 */
package com.bradanor.mobilemet.modules.config.models.pages;

import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.config.models.FeedConfigModel;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * The article page: it shows the items of one feed.
 */
public class RSSArticlePageModel extends PageModel {
    public FeedConfigModel feed;

    RSSArticlePageModel(JsonObject obj, TabController.TabType type, Map<Long, FeedConfigModel> feeds) {
        super(obj, type);
        feed = getRequiredFeed(obj, feeds);
    }
}
