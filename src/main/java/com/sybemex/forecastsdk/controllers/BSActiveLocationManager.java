/*
 * Keeps the selected location's uuid rather than the object, and looks it up in
 * BSLocationManager's current list on every read. A deleted favourite or a disabled device
 * location therefore reads as no selection. Selecting a location tells BSFavLocManager's
 * listeners.
 */
package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BaseLocationModel;

import java.util.List;

/**
 * Remembers which location the user looks at, so every screen opens on it.
 */
public class BSActiveLocationManager {
    private static final BSActiveLocationManager instance = new BSActiveLocationManager();

    private String selectedUuid;

    public static BSActiveLocationManager getInstance() {
        return instance;
    }

    /**
     * The selected location among the favourites and the device location; null when none is
     * selected or it is gone.
     */
    public BaseLocationModel getSelectedLocation() {
        if (selectedUuid == null) {
            return null;
        }
        // A fresh list is built on every call, with the device location first when it is valid and
        // enabled.
        for (BSLocationModel location : new BSLocationManager().getOrderedLocationList(true)) {
            if (selectedUuid.equals(location.getUuid())) {
                return location;
            }
        }
        return null;
    }

    public void setSelectedLocation(String uuid) {
        this.selectedUuid = uuid;
        BaseLocationModel selected = getSelectedLocation();
        if (selected != null) {
            // Listeners hear only when the uuid matches a listed location; an unknown uuid is
            // still stored.
            BSFavLocManager.getInstance().notifySelectedLocationChanged((BSLocationModel) selected);
        }
    }

    public void clearSelected() {
        // Listeners are not told of a cleared selection.
        this.selectedUuid = null;
    }

    /**
     * Moves the selected location, when the list holds it, to the front of the list.
     */
    public void moveActiveToFront(List<BSLocationModel> locations) {
        for (int i = 0; i < locations.size(); i++) {
            if (locations.get(i).getUuid().equals(selectedUuid)) {
                // Example: [A, B, C] with C selected becomes [C, A, B]; with nothing selected, no
                // uuid equals null and the list is left as is.
                locations.add(0, locations.remove(i));
                return;
            }
        }
    }
}
