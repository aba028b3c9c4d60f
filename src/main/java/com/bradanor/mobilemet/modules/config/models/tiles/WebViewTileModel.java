/*
 * Reads a web tile: the shared tile fields, then the required url. www is created with the tile,
 * so it is never null.
 */
package com.bradanor.mobilemet.modules.config.models.tiles;

import com.bradanor.mobilemet.Util;
import com.google.gson.JsonObject;

/**
 * A tile that opens a web page, in the app or in the browser.
 */
public class WebViewTileModel extends HomeTile {

    /**
     * The page the tile opens.
     */
    public static class WebAddress {
        public String url;
    }

    public WebAddress www = new WebAddress();

    WebViewTileModel(JsonObject obj, Type type) {
        super(obj, type);
        www.url = Util.Json.get_required_string(obj, "url");
    }
}
