/*
 * A favourite adds nothing to BSLocationModel except its own serializer, and its three
 * constructors pass straight through. The nested serializer writes the stored form that
 * BSCoreLocationModel's and BSAlertsLocationModel's JSON constructors read, using their shared
 * keys.
 */
package com.sybemex.forecastsdk.models;

import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * MODEL: a location the user keeps among the favourites.
 */
public class BSFavoriteLocationModel extends BSLocationModel {
    public BSFavoriteLocationModel(LatLng coordinate, String nickname, String streetAddress, String placeholder) {
        super(coordinate, nickname, streetAddress, placeholder);
    }

    public BSFavoriteLocationModel(JsonObject json, JsonDeserializationContext context) {
        super(json, context);
    }

    public BSFavoriteLocationModel(BSLocationModel_v1 location) {
        super(location);
    }

    /**
     * Writes the keys the JSON constructor reads back.
     */
    public static class BSFavoriteModelSerializer implements JsonSerializer<BSFavoriteLocationModel> {
        @Override
        public JsonElement serialize(BSFavoriteLocationModel src, Type typeOfSrc, JsonSerializationContext context) {
            // Null names or address are added as JSON null, which the readers turn back into null.
            JsonObject json = new JsonObject();
            json.addProperty(KEY_UUID, src.getUuid());
            json.addProperty(KEY_NICK_NAME, src.getNickName());
            json.addProperty(KEY_ACTUAL_NAME, src.getActualName());
            // Latitude and longitude are always written, since the reader requires both.
            json.addProperty(KEY_LATITUDE, src.getLatitude());
            json.addProperty(KEY_LONGITUDE, src.getLongitude());
            json.addProperty(KEY_STATE, src.getState());
            json.addProperty(KEY_COUNTRY, src.getCountry());
            json.addProperty(KEY_ADDRESS, src.getStreetAddress());
            json.addProperty(KEY_CITY, src.getCity());
            // Time zone and zip are not written, so a reloaded location has only the
            // longitude-based zone until it is geocoded again.
            json.addProperty(KEY_REGISTERED, src.isRegisteredOnServer());
            Type subscriptionMapType = new TypeToken<HashMap<String, BSSubscription>>() {}.getType();
            // A new Gson serializes the map instead of the context, so adapters registered on the
            // outer Gson are not applied to it; each subscription goes out under its field names
            // code, title and enabled.
            json.add(KEY_SUBSCRIPTIONS, new Gson().toJsonTree(src.getSubscriptionMap(), subscriptionMapType));
            return json;
        }
    }
}
