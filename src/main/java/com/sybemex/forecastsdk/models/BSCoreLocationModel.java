/*
 * Adds address fields, two names and a time zone to BaseLocationModel's coordinate and id, and
 * tells registered BSCoreLocationModelListener objects when the coordinate, a name or the time
 * zone changes. A location is built from a coordinate and address parts, from stored JSON, or from
 * a legacy model. geocodeName then fills city, state, country, actual name and time zone
 * asynchronously from a reverse geocode, and updateWithData takes id and coordinate from an
 * alerts-server object.
 */
package com.sybemex.forecastsdk.models;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.PlacemarkArray;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * A location with its address and names: the nickname the user gave it and the actual name the
 * geocoder found. Its time zone is the geocoded place's, or until then the one its longitude
 * falls in.
 */
public class BSCoreLocationModel extends BaseLocationModel {
    // Keys of the stored form, shared with the serializers of the subclasses.
    static final String KEY_UUID = "UUID";
    /**
     * The nickname is stored under DisplayName, so the key and the field are named differently.
     */
    static final String KEY_NICK_NAME = "DisplayName";
    static final String KEY_ACTUAL_NAME = "ActualName";
    static final String KEY_LATITUDE = "Lat";
    static final String KEY_LONGITUDE = "Lon";
    static final String KEY_STATE = "State";
    static final String KEY_COUNTRY = "Country";
    static final String KEY_ADDRESS = "Address";
    static final String KEY_CITY = "City";

    /**
     * City, state and country come from the constructor, stored JSON or the geocoder, and
     * geocodeName overwrites all three.
     */
    private String city;
    private String zip;
    private String state;
    private String country;
    private String streetAddress;
    private String nickName;
    private String actualName;
    /**
     * Null until geocoding finds a zone, and getTimezone then derives one from the longitude; it
     * is not part of the stored form, so a reloaded location starts with null again.
     */
    private TimeZone timezone;
    /**
     * Holds each listener at most once, since addCoreLocationListener skips duplicates.
     */
    private final List<BSCoreLocationModelListener> coreListeners = new ArrayList<>();

    public BSCoreLocationModel(LatLng coordinate, String city, String zip, String state, String country) {
        // Requires a non-null coordinate; nickname, actual name and street address start null.
        setLatitude(coordinate.latitude);
        setLongitude(coordinate.longitude);
        this.city = city;
        this.zip = zip;
        this.state = state;
        this.country = country;
    }

    public BSCoreLocationModel(JsonObject json, JsonDeserializationContext context) {
        // UUID, names, address and city may be absent or JSON null and then read as null, but Lat
        // and Lon must be present: a missing one makes get return null and getAsDouble throw.
        setUuid(string(json, KEY_UUID));
        this.nickName = string(json, KEY_NICK_NAME);
        this.actualName = string(json, KEY_ACTUAL_NAME);
        setLatitude(json.get(KEY_LATITUDE).getAsDouble());
        setLongitude(json.get(KEY_LONGITUDE).getAsDouble());
        this.state = string(json, KEY_STATE);
        this.country = string(json, KEY_COUNTRY);
        this.streetAddress = string(json, KEY_ADDRESS);
        this.city = string(json, KEY_CITY);
    }

    public BSCoreLocationModel(BSLocationModel_v1 location) {
        // A legacy model without a uuid keeps whatever id the base class set.
        if (location.uuid != null) {
            setUuid(location.uuid);
        }
        setLatitude(location.latitude);
        setLongitude(location.longitude);
        // Fields are copied directly rather than through the setters, so no notifications are
        // sent.
        this.nickName = location.nickName;
        this.actualName = location.actualName;
        this.city = location.city;
        this.state = location.state;
        this.country = location.country;
        this.streetAddress = location.streetAddress;
    }

    private static String string(JsonObject json, String key) {
        // Turns a missing key and an explicit JSON null alike into null; any other element goes
        // through getAsString, which throws for a JSON object.
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    // ---COORDINATE---

    public LatLng getCoordinate() {
        // Built fresh on each call from the stored latitude and longitude.
        return new LatLng(getLatitude(), getLongitude());
    }

    /**
     * Unlike the constructors, this notifies locationChanged; names and time zone stay as they
     * were until geocoded again.
     */
    public void setCoordinate(LatLng coordinate) {
        setLatitude(coordinate.latitude);
        setLongitude(coordinate.longitude);
        // Iterates a copy, so a listener may add or remove listeners during the call without a
        // ConcurrentModificationException; the other notification loops do the same.
        for (BSCoreLocationModelListener listener : new ArrayList<>(coreListeners)) {
            listener.locationChanged();
        }
    }

    /**
     * False for (0, 0), which stands for a location not known yet, and for values out of range.
     */
    public boolean hasValidCoordinates() {
        double latitude = getLatitude();
        double longitude = getLongitude();
        // For example (0, 0) fails, (0, 10) passes and (91, 0) fails; the bounds are inclusive, so
        // (90, 180) passes, and NaN fails every comparison.
        return !(latitude == 0 && longitude == 0)
                && latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
    }

    // ---NAMES AND ADDRESS---

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    protected void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
        // Notifies even when the new value equals the old one.
        notifyNameChanged();
    }

    public String getActualName() {
        return actualName;
    }

    public void setActualName(String actualName) {
        this.actualName = actualName;
        notifyNameChanged();
    }

    private void notifyNameChanged() {
        for (BSCoreLocationModelListener listener : new ArrayList<>(coreListeners)) {
            listener.locationNameChanged();
        }
    }

    /**
     * The geocoded place's time zone; until it is known, the whole-hour zone of the longitude,
     * such as GMT-06:00 at -89.2.
     */
    public TimeZone getTimezone() {
        // While the field is null the estimate is recomputed on every call rather than stored.
        if (timezone != null) {
            return timezone;
        }
        // Math.round rounds halves up, so -112.5 / 15 = -7.5 gives -7, while 10.0 / 15 ≈ 0.67
        // gives 1.
        int hours = (int) Math.round(getLongitude() / 15);
        // %+03d forces a sign and pads to two digits, so 1 gives GMT+01:00 and -7 gives GMT-07:00;
        // Locale.US keeps the digits ASCII.
        return TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", hours));
    }

    // ---LISTENERS---

    public void addCoreLocationListener(BSCoreLocationModelListener listener) {
        // contains compares with equals, so registering the same listener twice has no effect.
        if (!coreListeners.contains(listener)) {
            coreListeners.add(listener);
        }
    }

    public void removeCoreLocationListener(BSCoreLocationModelListener listener) {
        // Removing a listener that was never added does nothing.
        coreListeners.remove(listener);
    }

    // ---GEOCODING---

    /**
     * Names the location after the nearest place the geocoder knows: its city, state and
     * country, "City, ST" as the actual name, and the place's time zone. Without force, a
     * location that already has an actual name keeps it.
     */
    public void geocodeName(boolean force, Context context) {
        // Invalid coordinates never geocode, even when forced; without force, any non-null actual
        // name, including the placeholder set by BSAlertsLocationModel's constructor, skips the
        // request.
        if (!hasValidCoordinates() || (!force && actualName != null)) {
            return;
        }
        // The request is asynchronous, and its result arrives later on the main thread through
        // UIThreadAPICallback.
        VelocityWeatherAPI.geocode().getReverse(getCoordinate()).executeAsync(new UIThreadAPICallback<PlacemarkArray>() {
            @Override
            public void onResponse(@NonNull PlacemarkArray places) {
                // Only the first placemark is used.
                Placemark place = places.get(0);
                city = place.city;
                state = place.state;
                country = place.country;
                // With city Springfield and state IL the name becomes "Springfield, IL", and a
                // null state leaves just the city; name listeners hear this before the time zone
                // is updated.
                setActualName(state != null ? city + ", " + state : city);
                // A placemark without a zone keeps the previous one, yet listeners are still told
                // below.
                if (place.timezone != null) {
                    timezone = TimeZone.getTimeZone(place.timezone);
                }
                for (BSCoreLocationModelListener listener : new ArrayList<>(coreListeners)) {
                    listener.didUpdateTimezone();
                }
            }

            @Override
            public void onError(@NonNull Error error) {
                // No place near enough: the names stay, and the time zone is the longitude's.
                timezone = null;
                // Listeners are told on failure exactly as on success.
                for (BSCoreLocationModelListener listener : new ArrayList<>(coreListeners)) {
                    listener.didUpdateTimezone();
                }
            }
        });
    }

    public void forceRefreshData(@NonNull Context context) {
        // Same as geocodeName with force, so an already named location is renamed; invalid
        // coordinates still do nothing.
        geocodeName(true, context);
    }

    /**
     * Takes the id, label and GeoJSON point of a location object from the alerts server.
     */
    public void updateWithData(JSONObject object) {
        // optString with a null fallback yields null when the key is absent, and then the id stays
        // unchanged.
        String id = object.optString("location_id", null);
        if (id != null) {
            setUuid(id);
        }
        JSONObject point;
        try {
            // location_value holds the GeoJSON point as a string and is parsed here: a missing
            // value becomes {} and moves nothing, and unparsable text ends the method after the id
            // is already set.
            point = new JSONObject(object.optString("location_value", "{}"));
        } catch (org.json.JSONException e) {
            return;
        }
        org.json.JSONArray coordinates = point.optJSONArray("coordinates");
        if (coordinates != null && coordinates.length() == 2) {
            // GeoJSON lists longitude first, so [-97.5, 35.4] gives latitude 35.4 and longitude
            // -97.5; any other length leaves the coordinate alone, and a non-numeric entry becomes
            // NaN, which hasValidCoordinates rejects.
            setCoordinate(new LatLng(coordinates.optDouble(1), coordinates.optDouble(0)));
        }
    }
}
