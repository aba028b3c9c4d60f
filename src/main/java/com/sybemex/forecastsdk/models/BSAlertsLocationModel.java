/*
 * Extends the weather location model with a map of alert subscriptions keyed by alert code and a
 * flag saying whether the alerts server has accepted the location. Instances come from user input,
 * from stored JSON read by the JSON constructor and written by the favourite serializer under the
 * same keys, or from a legacy model. initOnServer hands the location to BaronForecast and, only on
 * success, sets the flag and saves through BSFavLocManager before reporting back.
 */
package com.sybemex.forecastsdk.models;

import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * A location that can hold alerts: the kinds of alert it subscribes to, and whether the alerts
 * server knows it.
 */
public class BSAlertsLocationModel extends BSWeatherLocationModel {
    /**
     * Stored-form keys: BSFavoriteModelSerializer writes them and the JSON constructor reads them,
     * so both must change together.
     */
    static final String KEY_SUBSCRIPTIONS = "Subscriptions";
    static final String KEY_REGISTERED = "Registered";

    /**
     * Never null: it starts empty, and the JSON constructor replaces it only when a stored object
     * is present.
     */
    private HashMap<String, BSSubscription> subscriptions = new HashMap<>();
    /**
     * False until initOnServer succeeds or stored JSON says true; the legacy constructor leaves it
     * false.
     */
    private boolean registeredOnServer;

    /**
     * The placeholder names the location until the geocoder names it.
     */
    public BSAlertsLocationModel(LatLng coordinate, String nickname, String streetAddress, String placeholder) {
        // The parent gets null city, zip, state and country; geocodeName can fill city, state and
        // country later.
        super(coordinate, null, null, null, null);
        setNickName(nickname);
        setStreetAddress(streetAddress);
        setActualName(placeholder);
    }

    public BSAlertsLocationModel(JsonObject json, JsonDeserializationContext context) {
        super(json, context);
        JsonElement stored = json.get(KEY_SUBSCRIPTIONS);
        // A missing or non-object value keeps the empty map, so stored locations written without
        // subscriptions still load.
        if (stored != null && stored.isJsonObject()) {
            // The TypeToken keeps the generic map type, which HashMap.class alone would lose to
            // erasure.
            Type mapType = new TypeToken<HashMap<String, BSSubscription>>() {}.getType();
            this.subscriptions = context.deserialize(stored, mapType);
        }
        JsonElement registered = json.get(KEY_REGISTERED);
        // A missing key reads as false.
        this.registeredOnServer = registered != null && registered.getAsBoolean();
    }

    public BSAlertsLocationModel(BSLocationModel_v1 location) {
        // Only inherited fields come from the legacy model: subscriptions start empty and the
        // location counts as not registered.
        super(location);
    }

    public Boolean isDeviceLocation() {
        // Always false at this level; subclasses may answer otherwise.
        return false;
    }

    // ---SUBSCRIPTIONS---

    public HashMap<String, BSSubscription> getSubscriptionMap() {
        // Returns the live map, not a copy, so changes made through it are written on the next
        // save.
        return subscriptions;
    }

    public Collection<BSSubscription> getSubscriptions() {
        // A live view of the map's values, in HashMap order, which is neither sorted nor stable
        // across changes.
        return subscriptions.values();
    }

    public BSSubscription getSubscriptionForCode(String code) {
        // Null when the location has no subscription for that code.
        return subscriptions.get(code);
    }

    /**
     * Each kind of alert and whether this location subscribes to it, as the alerts server takes
     * them: [{"code": "TOR", "active": true}, ...].
     */
    public Object getSubscriptionListForServer() {
        // Built fresh on each call from the map's values; with no subscriptions the result is an
        // empty list, and the order follows the HashMap.
        List<HashMap<String, Object>> list = new ArrayList<>();
        for (BSSubscription subscription : subscriptions.values()) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("code", subscription.getCode());
            item.put("active", subscription.isEnabled());
            list.add(item);
        }
        return list;
    }

    // ---SERVER---

    public boolean isRegisteredOnServer() {
        return registeredOnServer;
    }

    /**
     * Sends the location and its subscriptions to the alerts server, which names it by its own
     * id from then on.
     */
    public void initOnServer(final CompletionHandler complete) {
        // The flag and the save happen only on success; a failure leaves the location unregistered
        // and unsaved and passes the cause straight on.
        BaronForecast.getInstance().initLocation(this, new CompletionHandler() {
            @Override
            public void onSuccess() {
                registeredOnServer = true;
                // Saved before complete.onSuccess, so the caller is told only after the registered
                // state is persisted.
                save();
                complete.onSuccess();
            }

            @Override
            public void onFailure(Throwable throwable) {
                complete.onFailure(throwable);
            }
        });
    }

    public void save() {
        // Passes no reference to this location; what gets written is whatever BSFavLocManager
        // holds.
        BSFavLocManager.getInstance().save();
    }
}
