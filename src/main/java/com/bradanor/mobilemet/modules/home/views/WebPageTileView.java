/*
 * Image tile that opens a web page when tapped. The tap reaches launch() through tileWasTapped.
 * launch() passes the tile's WebViewTileModel URL to the hosting context, as a
 * Util.PageRequestHandler, and logs an analytics event carrying the URL in a Bundle. onCreateView
 * hides the transparent overlay image, and onResume applies the current screen orientation.
 */
package com.bradanor.mobilemet.modules.home.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bradanor.mobilemet.Controllers.AnalyticsManager;
import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.config.models.tiles.WebViewTileModel;
import com.wsil.android.weather.R;

public class WebPageTileView extends ImageTileView  {

    //// Class Helpers ////

    protected void launch() {

        if(this.tile instanceof WebViewTileModel && this.getContext() != null) {
            // The cast needs the hosting context to implement Util.PageRequestHandler; any other
            // context throws ClassCastException here.
            Util.PageRequestHandler handler = (Util.PageRequestHandler)this.getContext();
            WebViewTileModel webViewTileModel = (WebViewTileModel)this.tile;

            Bundle b = new Bundle();
            // URLs longer than 100 characters keep only the first 100 in the bundle, for
            // analytics; the page request gets the whole URL.
            if(webViewTileModel.www.url != null && webViewTileModel.www.url.length() > 100) {
                b.putString("url", webViewTileModel.www.url.substring(0, 100));
            }
            else {
                b.putString("url", webViewTileModel.www.url);
            }

            handler.showWebPage(b, webViewTileModel.www.url);

            if(webViewTileModel.getLabel() != null){
                // The event name is the label with spaces turned into underscores plus "_clicked",
                // so "Storm Radar" logs "Storm_Radar_clicked"; a tile without a label logs
                // "Web_Tile_Clicked".
                AnalyticsManager.getInstance().logEvent(webViewTileModel.getLabel().replace(" ","_") + "_clicked",b);
            }
            else
            {
                AnalyticsManager.getInstance().logEvent("Web_Tile_Clicked", b);
            }
        }
    }

    //// Fragment Lifecycle ////

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        ImageView transparentLayoutView = (ImageView)fragmentView.findViewById(R.id.transparent_image_view);

        if(transparentLayoutView != null) {
            // GONE rather than INVISIBLE, so the overlay takes no layout space.
            transparentLayoutView.setVisibility(View.GONE);
        }

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(getContext() != null) {
            // Read on every resume, so the tile follows the orientation in effect when it returns
            // to the screen.
            int orientation = getContext().getResources().getConfiguration().orientation;
            this.applyOrientation(orientation);
        }
    }

    //// Class Helpers ////
    @Override
    protected void tileWasTapped() {
        launch();
    }

    @Override
    protected boolean allowsTap() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tablet_image_tile;
    }
}
