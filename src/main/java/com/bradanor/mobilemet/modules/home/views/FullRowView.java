/*
 * Hosts one tile fragment in R.id.rowContainer. The caller creates the row, sets the tile view
 * with setInnerFragment and adds the row. Once the row's view exists, it places the tile view
 * through its child fragment manager, which owns the tile from then on.
 */
package com.bradanor.mobilemet.modules.home.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradanor.mobilemet.modules.config.models.tiles.HomeTile;
import com.wsil.android.weather.R;

/**
 * A row of the home page holding one tile across its whole width.
 */
public class FullRowView extends Fragment {

    /**
     * Set only by setInnerFragment; null in a row the system recreated.
     */
    private BaseTileView innerFragment;

    /**
     * The tile view the row shows, given before the row's view is created.
     *
     * @param tile the tile the view shows; its model is already set on the view
     */
    public void setInnerFragment(BaseTileView view, HomeTile tile) {
        this.innerFragment = view;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.full_row_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A restored row has no tile view given; its child fragment manager brings the tile back.
        if(innerFragment != null) {
            // replace first removes whatever sat in the container, so the row never shows two
            // tiles stacked.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.rowContainer, innerFragment)
                    .commit();
        }
    }
}
