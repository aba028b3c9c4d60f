/*
 * A singleton that owns the favourites list and its listeners. A change goes into memory first,
 * then the whole list is written as JSON to its own SharedPreferences file, then listeners hear of
 * it. Only while BaronForecast reports alerts active is the alerts server updated, and that
 * outcome is only logged. load replaces the list from storage and needs ApplicationContextManager
 * to hold a context.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BaseLocationModel;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourite locations, in the order the user keeps them, stored on the device. While alerts
 * are on, each favourite is also kept on the alerts server.
 */
public class BSFavLocManager {
    private static final String TAG = "BSFavLocManager";
    private static final String PREFS = "com.sybemex.forecastsdk.favorites";
    private static final String KEY_LOCATIONS = "locations";
    /** The label the alerts server knows the device location by. */
    private static final String DEVICE_LABEL = "mobile";

    private static BSFavLocManager instance;

    private final List<BSFavoriteLocationModel> locations = new ArrayList<>();
    private final List<BSFavLocManagerListener> listeners = new ArrayList<>();
    /**
     * The visible location is not stored, and deleting this favourite clears it.
     */
    private BSLocationModel visibleLocation;
    private boolean loaded;

    /**
     * Writes each favourite through its serializer and reads it back through its JSON constructor.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(BSFavoriteLocationModel.class, new BSFavoriteLocationModel.BSFavoriteModelSerializer())
            .registerTypeAdapter(BSFavoriteLocationModel.class, (JsonDeserializer<BSFavoriteLocationModel>)
                    (json, type, context) -> new BSFavoriteLocationModel(json.getAsJsonObject(), context))
            .create();

    public static synchronized BSFavLocManager getInstance() {
        if (instance == null) {
            instance = new BSFavLocManager();
        }
        return instance;
    }

    /**
     * A new list of the favourites; changing it leaves the favourites as they are.
     */
    public List<BSLocationModel> getLocations() {
        return new ArrayList<BSLocationModel>(locations);
    }

    /**
     * The location the alerts server knows by this label: the device location for "mobile",
     * otherwise the favourite with that nickname.
     */
    public BaseLocationModel getLocationForName(String label) {
        if (DEVICE_LABEL.equals(label)) {
            // The device location is returned even when disabled, without coordinates or unknown
            // to the server, since the label names it regardless.
            return BSDeviceManager.getInstance().getDeviceLocation(true, false, false);
        }
        for (BSFavoriteLocationModel location : locations) {
            // The match is exact and case-sensitive: the first favourite with the nickname wins,
            // ones without a nickname are skipped, and no match gives null.
            if (location.getNickName() != null && location.getNickName().equals(label)) {
                return location;
            }
        }
        return null;
    }

    public void addLocation(@NonNull BSFavoriteLocationModel location) {
        // There is no duplicate check, so adding the same location twice lists it twice.
        locations.add(location);
        save();
        for (BSFavLocManagerListener listener : new ArrayList<>(listeners)) {
            listener.locationAdded(location);
        }
        if (BaronForecast.getInstance().isBaronAlertsActive()) {
            // The outcome only reaches the log; the favourite stays local if the server call
            // fails.
            location.initOnServer(logOnly("Adding a location to alerts"));
        }
    }

    public void deleteLocation(@NonNull String uuid) {
        BSFavoriteLocationModel removed = null;
        for (BSFavoriteLocationModel location : locations) {
            // The loop runs to the end, so if two favourites share a uuid the last one is removed.
            if (location.getUuid().equals(uuid)) {
                removed = location;
            }
        }
        if (removed == null) {
            // An unknown uuid changes nothing and tells no one.
            return;
        }
        locations.remove(removed);
        // Compared by identity, so a visible location that only equals the removed one is kept.
        if (removed == visibleLocation) {
            visibleLocation = null;
        }
        save();
        for (BSFavLocManagerListener listener : new ArrayList<>(listeners)) {
            listener.locationDeleted(uuid);
        }
        if (removed.isRegisteredOnServer() && BaronForecast.getInstance().isBaronAlertsActive()) {
            // The server is asked only for a favourite it knows, and only while alerts are on; the
            // favourite's uuid is what is sent.
            BaronForecast.getInstance().deleteLocation(uuid, logOnly("Removing a location from alerts"));
        }
    }

    private static CompletionHandler logOnly(final String what) {
        // A handler for server calls nobody waits on: both outcomes are logged with the given
        // label and nothing else happens.
        return new CompletionHandler() {
            @Override
            public void onSuccess() {
                Logger.iLog(TAG, what + ": done", ApplicationContextManager.getInstance().getAppContext());
            }

            @Override
            public void onFailure(@NonNull Throwable throwable) {
                Logger.eLog(TAG, what + ": failed: " + throwable.getMessage(), ApplicationContextManager.getInstance().getAppContext());
            }
        };
    }

    public void setLocationVisible(BSLocationModel location) {
        this.visibleLocation = location;
    }

    public BSLocationModel getVisibleLocation() {
        return visibleLocation;
    }

    // ---LISTENERS---

    public void addLocationChangeListener(BSFavLocManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeLocationChangeListener(BSFavLocManagerListener listener) {
        listeners.remove(listener);
    }

    void notifySelectedLocationChanged(BSLocationModel location) {
        // BSActiveLocationManager calls this after a selection; the copy lets listeners unregister
        // while being called.
        for (BSFavLocManagerListener listener : new ArrayList<>(listeners)) {
            listener.selectedLocationChanged(location);
        }
    }

    // ---STORAGE---

    public boolean hasLoaded() {
        return loaded;
    }

    public void load(CompletionHandler complete) {
        String stored = prefs().getString(KEY_LOCATIONS, null);
        // The list is cleared first so that loading twice does not duplicate entries; on a read
        // failure it stays empty.
        locations.clear();
        try {
            if (stored != null) {
                List<BSFavoriteLocationModel> saved = gson.fromJson(stored,
                        new TypeToken<List<BSFavoriteLocationModel>>() {}.getType());
                locations.addAll(saved);
            }
        } catch (JsonParseException | IllegalStateException e) {
            Logger.eLog(TAG, "Stored favourites can't be read: " + e.getMessage(), ApplicationContextManager.getInstance().getAppContext());
            // The manager is marked loaded even on failure, so hasLoaded reports that a load ran,
            // not that it succeeded.
            loaded = true;
            // complete may be null, as BaronForecast.initialize passes it.
            if (complete != null) {
                complete.onFailure(e);
            }
            return;
        }
        loaded = true;
        if (complete != null) {
            complete.onSuccess();
        }
    }

    public void save() {
        // The whole list is written each time; apply returns before the write ends.
        prefs().edit()
                .putString(KEY_LOCATIONS, gson.toJson(locations, new TypeToken<List<BSFavoriteLocationModel>>() {}.getType()))
                .apply();
    }

    private SharedPreferences prefs() {
        return ApplicationContextManager.getInstance().getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
