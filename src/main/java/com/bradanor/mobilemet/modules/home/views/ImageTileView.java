/*
 * Adds an image to the base tile. onCreateView finds R.id.tile_image after BaseTileView inflates
 * the layout, and applyOrientation later sets the image's height from a dimension resource for the
 * orientation it is given.
 */
package com.bradanor.mobilemet.modules.home.views;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.wsil.android.weather.R;

/**
 * A tile showing an image under its label (R.layout.tablet_image_tile). The image is lower in
 * landscape, where the tiles are wider.
 */
public abstract class ImageTileView extends BaseTileView {

    /**
     * Null until onCreateView runs, and null in layouts without R.id.tile_image.
     */
    protected ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        imageView = (ImageView)view.findViewById(R.id.tile_image);
        return view;
    }

    /**
     * Gives the image the height of the orientation, one of Configuration.ORIENTATION_*.
     */
    public void applyOrientation(int orientation) {
        // Called before the view exists, it does nothing.
        if(imageView == null) {
            return;
        }

        // Example: ORIENTATION_LANDSCAPE reads image_tile_height_landscape; portrait and any other
        // value read image_tile_height.
        int height = getResources().getDimensionPixelSize(orientation == Configuration.ORIENTATION_LANDSCAPE
                ? R.dimen.image_tile_height_landscape
                : R.dimen.image_tile_height);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.height = height;
        // Setting the params again makes the view lay out with the new height.
        imageView.setLayoutParams(params);
    }
}
