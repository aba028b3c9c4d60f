package com.bradanor.mobilemet.modules.home.views;

import com.bradanor.mobilemet.modules.application.controllers.TabController;

/**
 * Home tile with its label that opens the news page when tapped.
 */
public class TabletFeedView extends PageTileView {
    public TabletFeedView() {
        super(TabController.TabType.STD_RSS);
    }
}
