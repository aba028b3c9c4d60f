/*
 * Models the device's own location: it adds a user-enabled flag to the shared location model,
 * reports itself as the device location, and hands saving to the device manager singleton. Every
 * constructor leaves the flag true, and only the JSON constructor can then replace it with a
 * stored value. The nested serializer writes a flat JSON object under the static key names. The
 * JSON constructor reads the same Enabled key back, so the two stay paired through Key_Enabled.
 */
package com.sybemex.forecastsdk.models;

import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * MODEL: the location of the device itself.
 */

public class BSDeviceLocationModel extends BSLocationModel implements Serializable
{
    /**
     * Boxed Boolean, so setUserEnabled can store null, and getUserEnabled then returns null rather
     * than a default.
     */
    private Boolean userEnabled = true;
    // Persistence keys
    private static transient String Key_Latitude = "Lat";
    private static transient String Key_Longitude = "Lon";
    private static transient String Key_State = "State";
    private static transient String Key_Country = "Country";
    private static transient String Key_Address = "Address";
    private static transient String Key_NickName = "DisplayName";
    private static transient String Key_ActualName = "ActualName";
    /**
     * This one name is used both by the serializer when writing and by the JSON constructor when
     * reading; changing it makes stored objects lose the flag, and they then load as true.
     */
    private static transient String Key_Enabled = "Enabled";
    private static transient String Key_UUID = "UUID";
    private static transient String Key_Subscriptions = "Subscriptions";
    private static transient String Key_City = "City";
    private static transient String Key_AlertsActive = "on";

    public BSDeviceLocationModel( double latitude, double longitude )
    {
        this( latitude, longitude, null, null );
        this.userEnabled = true;
    }

    public BSDeviceLocationModel( double Latitude, double Longitude, String nickname, String address )
    {
        // The single address argument is passed to the parent both as the street address and as
        // the placeholder.
        this( new LatLng( Latitude, Longitude ), nickname, address, address );
        this.userEnabled = true;
    }

    public BSDeviceLocationModel( LatLng coordinate, String nickname, String streetAddress, String placeholder )
    {
        super( coordinate, nickname, streetAddress, placeholder );
        this.userEnabled = true;
    }

    public BSDeviceLocationModel(JsonObject json, JsonDeserializationContext context ) {
        super(json, context );
        this.userEnabled = true;
        // Restore the user-enabled flag; it defaults to true when missing.
        JsonElement userEnabledJson  = json.get( Key_Enabled );
        // An explicit JSON null is treated like a missing key, so {"Enabled": null} gives true
        // while {"Enabled": false} restores false.
        this.userEnabled = (userEnabledJson == null || userEnabledJson.isJsonNull()) ? true : userEnabledJson.getAsBoolean();
    }

    public BSDeviceLocationModel( BSLocationModel_v1 leg )
    {
        super( leg );
        this.userEnabled = true;
    }

    @Override
    public Boolean isDeviceLocation()
    {
        return true;
    }

    public Boolean getUserEnabled()
    {
        return this.userEnabled;
    }
    
    public void setUserEnabled( Boolean userEnabled )
    {
        this.userEnabled = userEnabled;
    }
    
    // ---SAVING---

    @Override
    public void save()
    {
        // Saving goes through the device manager singleton instead of writing this object's fields
        // here, so what gets stored depends on what that manager keeps.
        BSDeviceManager.getInstance().save();
    }


    // Custom Serialization for a BSDeviceLocationModel object
    public static class BSDeviceModelSerializer implements JsonSerializer<BSDeviceLocationModel>
    {
        @Override
        public JsonElement serialize(BSDeviceLocationModel src, Type typeOfSrc, JsonSerializationContext context)
        {
            Gson gson = new Gson();
            JsonObject myJson = new JsonObject();
            myJson.addProperty( Key_UUID,           src.getUuid() );
            myJson.addProperty( Key_NickName,       src.getNickName() );
            myJson.addProperty( Key_ActualName,     src.getActualName() );
            myJson.addProperty( Key_Latitude,       src.getLatitude() );
            myJson.addProperty( Key_Longitude,      src.getLongitude() );
            myJson.addProperty( Key_State,          src.getState() );
            myJson.addProperty( Key_Country,        src.getCountry() );
            myJson.addProperty( Key_Address,        src.getStreetAddress() );
            myJson.addProperty( Key_City,           src.getCity() );
            myJson.addProperty( Key_Enabled,        src.getUserEnabled() );
            // Serialize the subscription map keyed by subscription code:
            Type subscriptionMapType = new TypeToken<HashMap<String,BSSubscription>>(){}.getType();
            myJson.add( Key_Subscriptions, gson.toJsonTree( src.getSubscriptionMap(), subscriptionMapType ) );

            return myJson;
        }
    }

}
