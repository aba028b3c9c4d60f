/*
 * Parser for geocoder places: parseDataItem checks the city and the coordinates, builds the
 * placemark, then copies the optional state, country and timezone, and parse wraps the list into a
 * PlacemarkArray.
 */
package com.bradanor.velocityweather.Core.Parsers.Miscellaneous;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.PlacemarkArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the geocoder's places. A place needs its city and a [lon, lat] pair, or it is dropped.
 */
public class PlacemarkParser extends Parser {
    @Nullable
    @Override
    protected Placemark parseDataItem(@NonNull JSONObject json) {
        String city = json.optString("city", null);
        JSONArray coordinates = json.optJSONArray("coordinates");
        // A coordinates array of any length other than two, such as [lon, lat, alt], also rejects
        // the place.
        if (city == null || coordinates == null || coordinates.length() != 2) {
            return null;
        }

        Placemark placemark = new Placemark(city, new LatLng(coordinates.optDouble(1), coordinates.optDouble(0)));
        // The optional fields are read with a null fallback, so a missing key leaves its field
        // null.
        placemark.state = json.optString("state", null);
        placemark.country = json.optString("country", null);
        placemark.timezone = json.optString("timezone", null);
        return placemark;
    }

    @NonNull
    @Override
    public PlacemarkArray parse(@NonNull JSONArray jsonArray) {
        APIList<Placemark> list = super.parse(jsonArray);
        return new PlacemarkArray(list);
    }
}
