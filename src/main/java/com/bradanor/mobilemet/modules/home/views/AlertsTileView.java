/*
 * Binds the tile to the alerts page by giving PageTileView the STD_ALERTS tab type.
 */
package com.bradanor.mobilemet.modules.home.views;

import com.bradanor.mobilemet.modules.application.controllers.TabController;

/**
 * Home tile with its label that opens the alerts page when tapped.
 */
public class AlertsTileView extends PageTileView {
    public AlertsTileView() {
        super(TabController.TabType.STD_ALERTS);
    }
}
