/*
 * Base of every home page tile fragment. A row sets the model through setTileModel before adding
 * the fragment. onCreateView inflates the subclass's layout, fills the label and wires taps, while
 * subclasses pick the layout and may opt into taps. Across recreation the tile is saved as its
 * index in the home page's tiles and looked up again in onCreate.
 */
package com.bradanor.mobilemet.modules.home.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bradanor.mobilemet.modules.config.models.pages.HomePageModel;
import com.bradanor.mobilemet.modules.config.models.tiles.HomeTile;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.wsil.android.weather.R;

import java.util.List;

/**
 * A tile of the home page: a fragment showing its layout with the tile's label in the optional
 * R.id.tile_title, and handing taps to tileWasTapped when the tile allows them.
 */
public abstract class BaseTileView extends Fragment {

    protected HomeTile tile;
    protected TextView titleView;

    /**
     * The tile this view shows; set before the view is created.
     */
    public void setTileModel(HomeTile tile) {
        this.tile = tile;
    }

    /**
     * The tiles of the home page this view's row is on.
     */
    private List<HomeTile> pageTiles() {
        // A tile fragment sits in a row fragment, which sits in the home page fragment;
        // SybeMexConfig.getPage of that grandparent must be a HomePageModel.
        return ((HomePageModel) SybeMexConfig.getPage(getParentFragment().getParentFragment())).tiles;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored view gets its tile back by its place in the page.
        if (savedInstanceState != null) {
            // This is the index saved in onSaveInstanceState. It points at the same tile only
            // while the page's tile list is unchanged.
            tile = pageTiles().get(savedInstanceState.getInt("tile"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tile", pageTiles().indexOf(tile));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(getLayoutId(), container, false);

        titleView = (TextView)view.findViewById(R.id.tile_title);
        // Layouts without R.id.tile_title skip the label; a null label leaves the text empty.
        if(titleView != null && tile != null) {
            titleView.setText(tile.getLabel());
        }

        if(allowsTap()) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tileWasTapped();
                }
            });
        }

        return view;
    }

    /**
     * Opens what the tile stands for. Called only when allowsTap() is true.
     */
    protected void tileWasTapped() {
    }

    /**
     * Whether a tap on the tile calls tileWasTapped; false by default.
     */
    protected boolean allowsTap() {
        return false;
    }

    protected abstract int getLayoutId();
}
