package com.bradanor.mobilemet.modules.home.views;

import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.wsil.android.weather.R;

/**
 * Home tile with its label that opens the alerts page when tapped.
 */
public class AlertsTileView extends BaseTileView {

    //// Class Helpers ////
    @Override
    protected void tileWasTapped() {
        SybeMexApplication.getInstance().tabController.requestTab(TabController.TabType.STD_ALERTS);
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
