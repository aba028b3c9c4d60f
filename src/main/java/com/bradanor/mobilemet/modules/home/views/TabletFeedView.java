package com.bradanor.mobilemet.modules.home.views;

import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.wsil.android.weather.R;

/**
 * Home tile with its label that opens the news page when tapped.
 */
public class TabletFeedView extends BaseTileView {

    //// Class Helpers ////
    @Override
    protected void tileWasTapped() {
        SybeMexApplication.getInstance().tabController.requestTab(TabController.TabType.STD_RSS);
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
