/*
 * Shows a radar map tile centered on a location; tapping it opens the full map tab. onCreateView
 * puts a SimpleMapFragment in the map container. onResume labels the tile from its MapTileModel
 * and centers the map on the first entry of getLocations(). While locations exist, it also listens
 * for "forecastTileChangedLocation" broadcasts that recenter the map by uuid. The location in use
 * is kept in selectedLocation, which a tap hands to BaronForecast before the map tab opens, and
 * onStop removes the receiver.
 */
package com.bradanor.mobilemet.modules.home.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bradanor.mobilemet.Controllers.AnalyticsManager;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.config.models.tiles.MapTileModel;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.ui.maps.SimpleMapFragment;
import com.wsil.android.weather.R;

import java.util.List;

public class WeatherMapView extends BaseTileView {

    private SybeMexApplication application;

    int orientation = -1;
    BSLocationModel selectedLocation;

    /**
     * Finds the broadcast uuid among the current locations by linear scan. A missing or unknown
     * uuid, or a map fragment not yet attached, leaves the map and selectedLocation unchanged.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String uuid = intent.getStringExtra("uuid");
            BSLocationModel model = null;

            List<BSLocationModel> locs = getLocations();
            int i;
            for (i=0; i<locs.size(); i++) {
                if(locs.get(i).getUuid().equals(uuid)) {
                    model = locs.get(i);
                    break;
                }
            }

            // Found by the container id used in the replace in onCreateView.
            SimpleMapFragment map = (SimpleMapFragment)getChildFragmentManager().findFragmentById(R.id.mapFragmentContainer);

            if(model != null && map != null) {
                map.setLocation(model, false);
                selectedLocation = model;
            }
        }
    };

    /**
     * Applies the same steps as DeviceLocationListener: favorites, the valid and user-enabled
     * device location at index 0, then the active location moved to the front. Index 0 of the
     * result is what the tile centers on.
     */
    static List<BSLocationModel> getLocations(){

        List<BSLocationModel> locations = BSFavLocManager.getInstance().getLocations();
        BSDeviceManager deviceManager = BSDeviceManager.getInstance();
        BSDeviceLocationModel deviceLoc = deviceManager.getValidAndUserEnabledDeviceLocation();
        if(deviceLoc != null && deviceLoc.getUserEnabled()) {
            locations.add(0, deviceLoc);
        }

        BSActiveLocationManager.getInstance().moveActiveToFront(locations);

        return locations;
    }

    //// Fragment Lifecycle ////

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        caption = (TextView)fragmentView.findViewById(R.id.image_map_tile_caption);

        // create map fragment and replace container in view with the map fragment

        mapTransparentImage = (ImageView)fragmentView.findViewById(R.id.map_transparent_image_view);

        // useDefaultRadarProduct is set before the transaction is committed, so the fragment has
        // it before its lifecycle runs.
        SimpleMapFragment map = new SimpleMapFragment(false, true);
        map.useDefaultRadarProduct = true;
        // commit() is asynchronous, so findFragmentById may return null until the transaction
        // runs; the later lookups check for null.
        getChildFragmentManager().beginTransaction().replace(R.id.mapFragmentContainer, map).commit();

        this.application = SybeMexApplication.getInstance();

        orientation = getContext().getResources().getConfiguration().orientation;

        return fragmentView;
    }

    TextView caption;
    ImageView mapTransparentImage;

    @Override
    public void onResume() {
        super.onResume();

        application = SybeMexApplication.getInstance();

        // Only MapTileModel tiles get a label, a centered map and the receiver; every tile still
        // gets the tap handler below.
        if(this.tile instanceof MapTileModel) {
            MapTileModel model = (MapTileModel)this.tile;

            if(this.caption != null) {
                this.caption.setText(model.getLabel());
            }

            if(this.titleView != null) {
                this.titleView.setText(model.getLabel());
            }

            BSLocationModel location = null;
            List<BSLocationModel> locs = getLocations();

            // get the first location in locs
            if(locs.size() > 0) {
                location = locs.get(0);

                SimpleMapFragment map = (SimpleMapFragment)getChildFragmentManager().findFragmentById(R.id.mapFragmentContainer);
                if(map != null) {
                    map.setLocation(location, false);
                    this.selectedLocation = location;
                }
            }

            if(this.getLocations().size() > 0) {
                // Registered on each resume and unregistered in onStop, both through the
                // application context's LocalBroadcastManager so they reach the same instance.
                LocalBroadcastManager.getInstance(this.application.getApplicationContext()).registerReceiver(this.locationReceiver, new IntentFilter("forecastTileChangedLocation"));
            }
        }

        if(this.mapTransparentImage != null) {
            mapTransparentImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With nothing selected, the map tab opens without a center request.
                    if(selectedLocation != null) {
                        BaronForecast.getInstance().centerMapOnLocation = selectedLocation;
                    }
                    WeatherMapView.this.application.tabController.requestTab(TabController.TabType.STD_MAP);
                    AnalyticsManager.getInstance().logEvent("Map_Tile_Clicked", null);
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this.application.getApplicationContext()).unregisterReceiver(this.locationReceiver);
    }

    //// Class Helpers ////
    @Override
    protected void tileWasTapped() {
        // Same tab switch and event as the transparent image click, but without setting
        // centerMapOnLocation.
        WeatherMapView.this.application.tabController.requestTab(TabController.TabType.STD_MAP);
        AnalyticsManager.getInstance().logEvent("Map_Tile_Clicked", null);
    }

    @Override
    protected boolean allowsTap() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.map_tile;
    }

}
