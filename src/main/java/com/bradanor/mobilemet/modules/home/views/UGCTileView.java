package com.bradanor.mobilemet.modules.home.views;

import com.bradanor.mobilemet.modules.application.controllers.TabController;

/**
 * Home tile with its label that opens the photo submission when tapped.
 */
public class UGCTileView extends PageTileView {
    public UGCTileView() {
        super(TabController.TabType.STD_UGC);
    }
}
