package com.bradanor.mobilemet.modules.home.views;

import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.wsil.android.weather.R;

/**
 * Home tile with its label that opens the media page when tapped.
 */
public class TabletMediaView extends BaseTileView {

    //// Class Helpers ////
    @Override
    protected void tileWasTapped() {
        SybeMexApplication.getInstance().tabController.requestTab(TabController.TabType.STD_MEDIA);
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
