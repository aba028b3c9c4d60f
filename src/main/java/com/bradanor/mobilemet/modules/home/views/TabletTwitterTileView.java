package com.bradanor.mobilemet.modules.home.views;

import com.bradanor.mobilemet.modules.application.controllers.TabController;

/**
 * Home tile with its label that opens the twitter page when tapped.
 */
public class TabletTwitterTileView extends PageTileView {
    public TabletTwitterTileView() {
        super(TabController.TabType.STD_TWITTER);
    }
}
