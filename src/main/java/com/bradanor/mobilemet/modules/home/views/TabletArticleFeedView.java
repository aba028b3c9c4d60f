package com.bradanor.mobilemet.modules.home.views;

import com.bradanor.mobilemet.modules.application.controllers.TabController;

/**
 * Home tile with its label that opens the article page when tapped.
 */
public class TabletArticleFeedView extends PageTileView {
    public TabletArticleFeedView() {
        super(TabController.TabType.STD_RSS_ARTICLE);
    }
}
