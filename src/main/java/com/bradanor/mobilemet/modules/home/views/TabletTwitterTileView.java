package com.bradanor.mobilemet.modules.home.views;

import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.wsil.android.weather.R;

/**
 * Home tile with its label that opens the twitter page when tapped.
 */
public class TabletTwitterTileView extends BaseTileView {

    //// Class Helpers ////
    @Override
    protected void tileWasTapped() {
        SybeMexApplication.getInstance().tabController.requestTab(TabController.TabType.STD_TWITTER);
    }

    @Override
    protected boolean allowsTap() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.label_tile;
    }
}
