/*
 * Turns one airport JSON item into an Airport through its builder. It first reads a "station"
 * object for name, id, position, elevation and kind, then an optional "extended" object for links,
 * location names, codes and the service flag. Most missing keys leave builder fields unset or set
 * to null. An item whose "station" is absent or not an object yields null instead of an Airport.
 */
package com.bradanor.velocityweather.Core.Parsers.Aviation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.Aviation.Airport;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.google.android.gms.maps.model.LatLng;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class AirportParser extends Parser {

    public AirportParser() {
        super();
    }

    /**
     * Returns null only when "station" is missing; every other missing or malformed part still
     * yields an Airport with those fields left unset.
     */
    @Nullable
    @Override
    public Airport parseDataItem(@NonNull JSONObject object) {
        Airport.Builder airportBuilder = Airport.builder();

        JSONObject station = object.optJSONObject("station");
        if (station != null) {
            airportBuilder.name(station.optString("name", null));
            airportBuilder.identifier(station.optString("id", null));

            JSONArray coordinates = station.optJSONArray("coordinates");
            if (coordinates != null) {
                // Pairs are stored longitude first, so index 1 is latitude and index 0 longitude;
                // e.g. [-97.0, 32.9] becomes LatLng(32.9, -97.0), and a missing entry reads as
                // NaN.
                double lat = coordinates.optDouble(1);
                double lng = coordinates.optDouble(0);
                airportBuilder.coordinate(new LatLng(lat, lng));
            }

            JSONObject elevation = station.optJSONObject("elevation");
            if (elevation != null) {
                // A missing value reads as NaN and missing units as an empty string, so an
                // elevation is built whenever the object exists.
                airportBuilder.elevation(DataValue.build(elevation.optDouble("value"), elevation.optString("units")));
            }

            // Without a fallback, a missing type reads as "" rather than null, so the switch
            // cannot throw; "" or any unlisted type matches no case and leaves the type unset.
            // Known kinds map in listed order, e.g. "heliport" to 3 and "closed" to 6.
            String type = station.optString("type");
            switch (type) {
                case "large_airport":
                    airportBuilder.type(0);
                    break;
                case "medium_airport":
                    airportBuilder.type(1);
                    break;
                case "small_airport":
                    airportBuilder.type(2);
                    break;
                case "heliport":
                    airportBuilder.type(3);
                    break;
                case "seaplane_base":
                    airportBuilder.type(4);
                    break;
                case "balloonport":
                    airportBuilder.type(5);
                    break;
                case "closed":
                    airportBuilder.type(6);
                    break;
            }
        } else {
            return null;
        }

        JSONObject extended = object.optJSONObject("extended");
        if (extended != null) {
            JSONObject urls = extended.optJSONObject("urls");

            if (urls != null) {
                String homePageURLString = urls.optString("home", null);
                try {
                    // Embedded double quotes are stripped before parsing. A malformed link is
                    // logged and leaves only this URL unset, and the Wikipedia link below is still
                    // tried.
                    URL homePageURL = homePageURLString != null ? new URL(homePageURLString.replaceAll("\"", "")) : null;
                    airportBuilder.homePageURL(homePageURL);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                String wikiPageURLString = urls.optString("wikipedia", null);
                try {
                    URL wikiPageURL = wikiPageURLString != null ? new URL(wikiPageURLString.replaceAll("\"", "")) : null;
                    airportBuilder.wikiPageURL(wikiPageURL);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            JSONObject location = extended.optJSONObject("location");
            if (location != null) {
                JSONObject country = location.optJSONObject("country");
                if (country != null) {
                    airportBuilder.countryCode(country.optString("code", null));
                    airportBuilder.country(country.optString("name", null));
                }

                JSONObject region = location.optJSONObject("region");
                if (region != null) {
                    airportBuilder.regionCode(region.optString("code", null));
                    airportBuilder.region(region.optString("name", null));
                }

                JSONObject continent = location.optJSONObject("continent");
                if (continent != null) {
                    airportBuilder.continentCode(continent.optString("code", null));
                    airportBuilder.continent(continent.optString("name", null));
                }

                airportBuilder.municipality(location.optString("municipality", null));
                airportBuilder.city(location.optString("city", null));
            }

            airportBuilder.keywords(extended.optString("keywords", null));

            JSONObject codes = extended.optJSONObject("codes");
            if (codes != null) {
                airportBuilder.gps(codes.optString("gps", null));
                airportBuilder.iata(codes.optString("iata", null));
                airportBuilder.local(codes.optString("local", null));
            }

            // Defaults to false when the flag is absent; when "extended" itself is absent the
            // builder never receives this value.
            airportBuilder.scheduledService(extended.optBoolean("scheduled_service", false));
        }
        return airportBuilder.build();
    }

}
