package com.bradanor.mobilemet.modules.home.views;

import com.bradanor.mobilemet.modules.application.controllers.TabController;

/**
 * Home tile with its label that opens the media page when tapped.
 */
public class TabletMediaView extends PageTileView {
    public TabletMediaView() {
        super(TabController.TabType.STD_MEDIA);
    }
}
