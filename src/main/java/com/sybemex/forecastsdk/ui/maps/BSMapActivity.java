/*
 * Hosts one SimpleMapFragment with its controls shown and autoplay off, and turns on its default
 * radar product. It centers the map without animation on BSFavLocManager's visible location; with
 * no visible location the map keeps its initial camera. Up in the action bar finishes the
 * activity.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.models.BSLocationModel;

/**
 * The radar screen the forecast's radar button opens: a map with its controls, starting with the
 * default radar product, on the location the forecast shows. Up closes it.
 */
public class BSMapActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bsmap);
        setTitle(R.string.sdk_map_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A recreated activity gets its map back from the fragment manager.
        FragmentManager manager = getSupportFragmentManager();
        SimpleMapFragment map = (SimpleMapFragment) manager.findFragmentById(R.id.bsmap_fragment_container);
        if (map == null) {
            map = new SimpleMapFragment(true, false);
            manager.beginTransaction().add(R.id.bsmap_fragment_container, map).commit();
        }
        // The flag is a plain field, not a fragment argument, so it must be set again on a
        // restored fragment as well; the fragment reads it only once the map is ready.
        map.useDefaultRadarProduct = true;

        BSLocationModel location = BSFavLocManager.getInstance().getVisibleLocation();
        if (location != null) {
            map.setLocation(location, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
