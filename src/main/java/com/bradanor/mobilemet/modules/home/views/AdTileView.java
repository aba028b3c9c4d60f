/*
 * Puts an ad into a home tile: BaseTileView inflates R.layout.ad_tile and sets the label, then
 * Util.setupAd loads the unit's ad into this fragment.
 */
package com.bradanor.mobilemet.modules.home.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.config.models.tiles.AdTileModel;
import com.wsil.android.weather.R;

/**
 * Home tile showing the ad of its unit in R.id.adContainer; a standard-size tile forces a banner.
 */
public class AdTileView extends BaseTileView {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        // Only AdTileModel carries a unit; any other tile shows the layout with no ad.
        if(this.tile instanceof AdTileModel) {
            AdTileModel model = (AdTileModel)this.tile;
            // Example: STANDARD passes true; DOUBLE and FULL pass false.
            Util.setupAd(this, model.getUnit(), model.getAdSize() == AdTileModel.AdTileSize.STANDARD);
        }

        return fragmentView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ad_tile;
    }
}
