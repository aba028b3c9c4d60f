/*
 * Holds one stored location's id, two names, coordinates and address parts as public fields, with
 * no logic of its own.
 */
package com.sybemex.forecastsdk.models.Legacy;

/**
 * A location as the first version of the SDK stored it, read only to carry it over to the
 * current models.
 */
public class BSLocationModel_v1 {
    public String uuid;
    public String nickName;
    public String actualName;
    public double latitude;
    public double longitude;
    public String city;
    public String state;
    public String country;
    public String streetAddress;
}
