/*
 * Builds a feed's settings from its config object; the id arrives as a string and is parsed to
 * long, a missing name stays null, and a missing item_display becomes "content".
 */
package com.bradanor.mobilemet.modules.config.models;

import com.bradanor.mobilemet.Util;
import com.google.gson.JsonObject;

/**
 * A feed the config lists. Its id is the "feed" column of the items stored for it; item_display
 * "link" shows an item's own page, any other value the item's content.
 */
public class FeedConfigModel {
    public long _id;
    public String url;
    public String name;
    public String item_display;

    public FeedConfigModel(JsonObject obj) {
        // Long.parseLong throws NumberFormatException for an id that is not a whole number, such
        // as "abc".
        _id = Long.parseLong(Util.Json.get_required_string(obj, "id"));
        url = Util.Json.get_required_string(obj, "url");
        name = Util.Json.get_optional_string(obj, "name", null);
        item_display = Util.Json.get_optional_string(obj, "item_display", "content");
    }
}
