/*
 * A lazily made singleton that registers with GPSManager when it is built and keeps every fix in
 * one BSDeviceLocationModel. Each fix is geocoded before listeners hear of it. The enabledNotified
 * flag gates currentLocationEnabled so that it pairs with currentLocationDisabled. State is kept
 * as JSON in its own SharedPreferences file, and load and save need ApplicationContextManager to
 * hold a context first.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.sybemex.forecastsdk.models.BSCoreLocationModelListener;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's own location: it follows GPSManager's fixes, names each fix after the nearest
 * place, and tells its listeners once the fix is named. Listeners hear once that the device
 * location is enabled, as soon as there is a named one: when a fix is named, or when the
 * permission is granted after that; and again after it was disabled. It is stored on the device.
 */
public class BSDeviceManager implements GPSManagerListener {
    private static final String TAG = "BSDeviceManager";
    private static final String PREFS = "com.sybemex.forecastsdk.device";
    private static final String KEY_LOCATION = "device_location";
    /** The nickname of the device location, which the alerts server knows as "mobile". */
    static final String DEVICE_NICKNAME = "Current Location";

    private static BSDeviceManager instance;

    private BSDeviceLocationModel deviceLocation;
    private final List<BSDeviceManagerListener> listeners = new ArrayList<>();
    /**
     * This becomes true once load has run, even when what was stored could not be read.
     */
    private boolean loaded;
    /** Whether listeners take the device location as enabled: it was stored, or they were told. */
    private boolean enabledNotified;

    /**
     * Writes the model through its own serializer and reads it back through the model's JSON
     * constructor.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(BSDeviceLocationModel.class, new BSDeviceLocationModel.BSDeviceModelSerializer())
            .registerTypeAdapter(BSDeviceLocationModel.class, (JsonDeserializer<BSDeviceLocationModel>)
                    (json, type, context) -> new BSDeviceLocationModel(json.getAsJsonObject(), context))
            .create();

    private BSDeviceManager() {
        // Registration happens once, since getInstance makes only one instance; from then on every
        // GPS fix reaches locationUpdatedWith.
        GPSManager.getInstance().addGPSListener(this);
    }

    public static synchronized BSDeviceManager getInstance() {
        if (instance == null) {
            instance = new BSDeviceManager();
        }
        return instance;
    }

    // ---THE DEVICE LOCATION---

    /**
     * The device location when its coordinates are known and the user has it enabled, else null.
     */
    public BSDeviceLocationModel getValidAndUserEnabledDeviceLocation() {
        return getDeviceLocation(false, true, false);
    }

    /**
     * The device location the alerts server knows, else null.
     */
    public BSDeviceLocationModel getRegisteredDeviceLocation() {
        return getDeviceLocation(true, false, true);
    }

    /**
     * The device location, or null when it fails a condition asked for.
     *
     * @param evenIfDisabled    also when the user has turned it off
     * @param onlyIfValid       only when its coordinates are known
     * @param onlyIfRegistered  only when the alerts server knows it
     */
    public BSDeviceLocationModel getDeviceLocation(boolean evenIfDisabled, boolean onlyIfValid, boolean onlyIfRegistered) {
        // The field is read once into a local so every check and the return see the same object.
        // Example: a location the user turned off gives null from
        // getValidAndUserEnabledDeviceLocation, yet getRegisteredDeviceLocation still returns it
        // when the server knows it.
        BSDeviceLocationModel location = deviceLocation;
        if (location == null
                || (!evenIfDisabled && !location.getUserEnabled())
                || (onlyIfValid && !location.hasValidCoordinates())
                || (onlyIfRegistered && !location.isRegisteredOnServer())) {
            return null;
        }
        return location;
    }

    // ---LISTENERS---

    public void addDeviceChangeListener(BSDeviceManagerListener listener) {
        // A listener added twice is kept, and called, once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeDeviceChangeListener(BSDeviceManagerListener listener) {
        listeners.remove(listener);
    }

    // ---GPSManagerListener---

    /**
     * Moves the device location to the fix, then names it; listeners hear of the fix once it is
     * named.
     */
    @Override
    public void locationUpdatedWith(final Location location) {
        if (location == null) {
            return;
        }
        if (deviceLocation == null) {
            // The first fix makes the model; later fixes move that same object, so anyone holding
            // it sees the new coordinates.
            deviceLocation = new BSDeviceLocationModel(location.getLatitude(), location.getLongitude(), DEVICE_NICKNAME, null);
        } else {
            deviceLocation.setCoordinate(new LatLng(location.getLatitude(), location.getLongitude()));
        }
        final BSDeviceLocationModel geocoded = deviceLocation;
        // didUpdateTimezone is taken as the end of naming; the other two callbacks are ignored.
        geocoded.addCoreLocationListener(new BSCoreLocationModelListener() {
            @Override
            public void locationChanged() {
            }

            @Override
            public void locationNameChanged() {
            }

            @Override
            public void didUpdateTimezone() {
                // The listener removes itself so each fix is reported once, even if the model
                // reports further timezone updates.
                geocoded.removeCoreLocationListener(this);
                save();
                // Iterating a copy lets a listener add or remove listeners from inside its
                // callback without breaking the loop.
                for (BSDeviceManagerListener listener : new ArrayList<>(listeners)) {
                    // The accuracy is that of the fix that started this naming, captured when the
                    // fix arrived.
                    listener.currentLocationGeocoded(geocoded, location.getAccuracy());
                }
                notifyEnabled();
            }
        });
        // Naming starts after the listener is attached, so a reply that comes at once is not
        // missed.
        geocoded.geocodeName(true, ApplicationContextManager.getInstance().getAppContext());
    }

    @Override
    public void servicesAuthorized() {
        // A fix not named yet is told of once the geocoder answers.
        if (deviceLocation != null && deviceLocation.getActualName() != null) {
            // Repeating this does no harm: notifyEnabled drops the call when listeners already
            // know.
            notifyEnabled();
        }
    }

    @Override
    public void servicesDenied() {
        notifyDisabled();
    }

    @Override
    public void servicesStarted() {
    }

    @Override
    public void servicesStopped() {
        notifyDisabled();
    }

    /**
     * Tells listeners that the device location is enabled, unless they know it already or there
     * is none.
     */
    private void notifyEnabled() {
        BSDeviceLocationModel location = getValidAndUserEnabledDeviceLocation();
        if (location == null || enabledNotified) {
            return;
        }
        // The flag is set before the loop, so a listener that triggers another notify does not
        // start a second round.
        enabledNotified = true;
        for (BSDeviceManagerListener listener : new ArrayList<>(listeners)) {
            listener.currentLocationEnabled(location);
        }
    }

    private void notifyDisabled() {
        // Clearing the flag means the next enable is reported again; listeners get null when no
        // fix was ever seen.
        enabledNotified = false;
        for (BSDeviceManagerListener listener : new ArrayList<>(listeners)) {
            listener.currentLocationDisabled(deviceLocation);
        }
    }

    // ---STORAGE---

    public boolean hasLoaded() {
        return loaded;
    }

    public void load() {
        String stored = prefs().getString(KEY_LOCATION, null);
        try {
            // When nothing is stored, the current location stays in place.
            if (stored != null) {
                deviceLocation = gson.fromJson(stored, BSDeviceLocationModel.class);
            }
        } catch (JsonParseException | IllegalStateException e) {
            // A failed read is only logged; the location stays as it was and loading still
            // completes.
            Logger.eLog(TAG, "Stored device location can't be read: " + e.getMessage(), ApplicationContextManager.getInstance().getAppContext());
        }
        // A loaded, valid, enabled location counts as already announced, so later notifyEnabled
        // calls stay silent until a disable clears the flag.
        enabledNotified = getValidAndUserEnabledDeviceLocation() != null;
        loaded = true;
    }

    public void save() {
        if (deviceLocation != null) {
            // With no location nothing is written, so the last stored one stays; apply writes in
            // the background.
            prefs().edit().putString(KEY_LOCATION, gson.toJson(deviceLocation, BSDeviceLocationModel.class)).apply();
        }
    }

    private SharedPreferences prefs() {
        // This depends on ApplicationContextManager having been given a context.
        return ApplicationContextManager.getInstance().getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
