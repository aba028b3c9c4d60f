/*
 * Reads one page of the config and serves it to the side navigation through NavTab. fromJson is
 * the entry point: it turns the "type" string into a TabType and hands the object to the matching
 * subclass, whose constructor first fills the shared fields here. Subclasses that show a feed
 * resolve it through getRequiredFeed against a map of feeds read earlier, so a page can name only
 * a feed the config defines.
 */
package com.bradanor.mobilemet.modules.config.models.pages;

import android.content.Context;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.config.models.FeedConfigModel;
import com.bradanor.mobilemet.modules.home.interfaces.NavTab;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sybemex.forecastsdk.models.BSAdInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A page of the config: its kind, its title in the side navigation, the address it shows (web,
 * external web, media and twitter pages) and its ad units.
 */
public class PageModel implements NavTab {
    public TabController.TabType type;
    public String title;
    public String url;
    /**
     * Never null; stays empty when the page has no ad_list.
     */
    public List<BSAdInfo> ad_list = new ArrayList<BSAdInfo>();

    protected PageModel(JsonObject obj, TabController.TabType type) {
        this.type = type;
        title = Util.Json.get_required_string(obj, "title");
        url = Util.Json.get_optional_string(obj, "url", null);

        if (obj.has("ad_list")) {
            for (JsonElement element : obj.getAsJsonArray("ad_list")) {
                JsonObject ad = element.getAsJsonObject();
                // Each ad needs a unit; its type falls back to "banner".
                ad_list.add(new BSAdInfo(Util.Json.get_required_string(ad, "unit"),
                        Util.Json.get_optional_string(ad, "type", "banner")));
            }
        }
    }

    /**
     * Reads a page of the kind its "type" names ("std-tiles" is STD_TILES); feeds are looked up by
     * their ids, and the context finds the images of category icons.
     */
    public static PageModel fromJson(Context context, JsonObject obj, Map<Long, FeedConfigModel> feeds) {
        String typeName = Util.Json.get_required_string(obj, "type");
        // Example: "std-rss-article" becomes "STD_RSS_ARTICLE". Locale.US keeps the upper-casing
        // from changing letters under locales such as Turkish, and a name with no constant makes
        // valueOf throw IllegalArgumentException.
        TabController.TabType type = TabController.TabType.valueOf(typeName.toUpperCase(Locale.US).replace('-', '_'));

        switch (type) {
            case STD_TILES:
                return new HomePageModel(obj, type);
            case STD_RSS:
                return new CategoriesPageModel(context, obj, type, feeds);
            case STD_RSS_ARTICLE:
                return new RSSArticlePageModel(obj, type, feeds);
            case STD_UGC:
                return new UGCPageModel(obj, type);
            // Every other kind keeps only the shared fields.
            default:
                return new PageModel(obj, type);
        }
    }

    /**
     * The feed whose id the object's "feed" holds.
     */
    static FeedConfigModel getRequiredFeed(JsonObject obj, Map<Long, FeedConfigModel> feeds) {
        long id = Long.parseLong(Util.Json.get_required_string(obj, "feed"));
        // id is boxed to Long, so it matches the map's keys; for "feed": "12" the lookup is
        // feeds.get(12L).
        FeedConfigModel feed = feeds.get(id);

        if (feed == null) {
            throw new IllegalArgumentException("Unknown feed: " + id);
        }
        return feed;
    }

    @Override
    public String getMenuTitle() {
        return title;
    }

    @Override
    public TabController.TabType getType() {
        return type;
    }
}
