/*
 * Opens a web tile's address in the browser when launch runs.
 */
package com.bradanor.mobilemet.modules.home.views;

import android.content.Intent;
import android.net.Uri;

import com.bradanor.mobilemet.modules.config.models.tiles.WebViewTileModel;

/**
 * Image tile that opens its web page in the browser.
 */
public class ExternalWebPageView extends WebPageTileView {

    //// Class Helpers ////

    @Override
    protected void launch() {
        // Nothing happens for a tile of another model or for a fragment no longer attached, where
        // startActivity would throw.
        if(this.tile instanceof WebViewTileModel && this.getContext() != null) {
            WebViewTileModel webViewTileModel = (WebViewTileModel)this.tile;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webViewTileModel.www.url)));
        }
    }
}
