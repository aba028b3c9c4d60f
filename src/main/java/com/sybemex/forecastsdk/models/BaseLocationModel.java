/*
 * A platform Location with a string id the SDK can read and replace; every instance reports the
 * same provider.
 */
package com.sybemex.forecastsdk.models;

import android.location.Location;

import java.util.UUID;

/**
 * A place the SDK knows, with the id that names it: a local id until the alerts server gives the
 * place its own.
 */
public class BaseLocationModel extends Location {
    /**
     * Each new instance draws its own random id until setUuid replaces it.
     */
    private String uuid = UUID.randomUUID().toString();

    public BaseLocationModel() {
        super("sdk");
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
