package com.bradanor.mobilemet.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.ui.maps.SimpleMapFragment;
import com.wsil.android.weather.R;

/**
 * The map page: the SDK's map with its controls and the default radar product, centred on the
 * location a tile asked for, else on the location the forecast shows, when there is one.
 */
public class MapViewFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getContext());
        frame.setId(R.id.mapPageContainer);
        if (savedInstanceState == null) {
            SimpleMapFragment map = new SimpleMapFragment(true, false);
            map.useDefaultRadarProduct = true;
            BSLocationModel center = BaronForecast.getInstance().centerMapOnLocation;
            if (center == null) {
                center = BSFavLocManager.getInstance().getVisibleLocation();
            }
            if (center != null) {
                map.setLocation(center, false);
                BaronForecast.getInstance().centerMapOnLocation = null;
            }
            getChildFragmentManager().beginTransaction().add(R.id.mapPageContainer, map).commit();
        }
        return frame;
    }
}
