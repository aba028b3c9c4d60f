package com.bradanor.mobilemet.modules.home.views;

import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.wsil.android.weather.R;

/**
 * A home tile with its label that opens its kind's page when tapped.
 */
abstract class PageTileView extends BaseTileView {
    private final TabController.TabType page;

    PageTileView(TabController.TabType page) {
        this.page = page;
    }

    @Override
    protected void tileWasTapped() {
        SybeMexApplication.getInstance().tabController.requestTab(page);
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
