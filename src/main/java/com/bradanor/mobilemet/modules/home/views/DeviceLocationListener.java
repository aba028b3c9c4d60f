/*
 * Keeps the home screen's location list in step with device-location events from the forecast SDK.
 * Each callback first checks the parent view's adapter. When a rebuild is needed, it takes the
 * favorites, puts the valid, user-enabled device location first and moves the active location to
 * the front, then sets that list on the adapter and notifies it. If the device location is turned
 * off and the list ends up empty, a no-locations message replaces the RecyclerView, and tapping it
 * opens the forecast tab.
 */
package com.bradanor.mobilemet.modules.home.views;

import android.view.View;

import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManagerListener;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;

import java.util.List;

class DeviceLocationListener extends BSDeviceManagerListener {

    final MasterWeatherConditionView parentView;

    DeviceLocationListener(MasterWeatherConditionView view){
        this.parentView = view;
    }

    //// BSDeviceManagerListener ////

    @Override
    protected void currentLocationGeocoded(BSDeviceLocationModel location,
                                           double accuracy) {

        // With no adapter there is no list to update; currentLocationEnabled is the callback that
        // builds one.
        if(this.parentView.adapter == null){
            return;
        }

        // The list is rebuilt only while it lacks a device location, so later geocode results
        // leave a list that already has one unchanged.
        if (!this.parentView.adapter.hasDeviceLocation()) {
            List<BSLocationModel> locations = BSFavLocManager.getInstance().getLocations();
            BSDeviceManager deviceManager = BSDeviceManager.getInstance();
            BSDeviceLocationModel deviceLoc = deviceManager.getValidAndUserEnabledDeviceLocation();

            if (deviceLoc != null) {
                // Inserted at index 0 before moveActiveToFront, so the reordering also considers
                // the device location.
                locations.add(0, deviceLoc);
            }

            BSActiveLocationManager.getInstance().moveActiveToFront(locations);

            // setLocations comes before notifyDataSetChanged so the RecyclerView rebinds from the
            // new list.
            this.parentView.adapter.setLocations(locations);
            this.parentView.adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void currentLocationEnabled(BSDeviceLocationModel location) {
        // setupAdapter builds the adapter when there is none; otherwise only the favorites are
        // set, without adding the device location.
        if(this.parentView.adapter == null) {
            this.parentView.setupAdapter();
        }
        else if (!this.parentView.adapter.hasDeviceLocation()) {
            List<BSLocationModel> locations = BSFavLocManager.getInstance().getLocations();
            this.parentView.adapter.setLocations(locations);
            this.parentView.adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void currentLocationDisabled(BSDeviceLocationModel location) {
        if(this.parentView.adapter == null){
            return;
        }

        // Rebuilt only while the list still has a device location; if the manager still returns
        // one, it is put first again.
        if (this.parentView.adapter.hasDeviceLocation()) {
            List<BSLocationModel> locations = BSFavLocManager.getInstance().getLocations();
            BSDeviceManager deviceManager = BSDeviceManager.getInstance();
            BSDeviceLocationModel deviceLoc = deviceManager.getValidAndUserEnabledDeviceLocation();

            if (deviceLoc != null) {
                locations.add(0, deviceLoc);
           }

           BSActiveLocationManager.getInstance().moveActiveToFront(locations);

           this.parentView.adapter.setLocations(locations);
           this.parentView.adapter.notifyDataSetChanged();
        }


        // Runs whether or not the list was rebuilt. INVISIBLE hides the RecyclerView but keeps its
        // space in the layout.
        if(this.parentView.adapter.getItemCount() == 0 && this.parentView.recyclerView != null){

            this.parentView.noLocTextView.setVisibility(View.VISIBLE);
            this.parentView.recyclerView.setVisibility(View.INVISIBLE);

            this.parentView.noLocTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no tab controller the tap does nothing.
                        if (parentView.application.tabController != null) {
                            parentView.application.tabController.requestTab(TabController.TabType.STD_FORECAST);
                        }
                    }
            });
        }
    }
}
