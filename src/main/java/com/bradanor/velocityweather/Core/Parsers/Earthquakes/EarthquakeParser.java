/*
 * Parser for earthquake items: each JSON object goes through parseDataItem, and parse wraps the
 * list built by the base class into an EarthquakeArray. The required fields are checked before
 * anything is built, and the optional depth, place and time are filled in afterwards.
 */
package com.bradanor.velocityweather.Core.Parsers.Earthquakes;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Earthquakes.Earthquake;
import com.bradanor.velocityweather.Core.Models.Earthquakes.EarthquakeArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads earthquakes. One needs its id, a [lon, lat] pair and a magnitude, or it is dropped; a time
 * that is missing or does not parse stays null.
 */
public class EarthquakeParser extends Parser {
    @Nullable
    @Override
    protected Earthquake parseDataItem(@NonNull JSONObject json) {
        String id = json.optString("id", null);
        JSONArray coordinates = json.optJSONArray("coordinates");
        // optDouble yields NaN when the key is missing or is not a number, and the isNaN check
        // below catches that.
        double magnitude = json.optDouble("magnitude");
        if (id == null || coordinates == null || coordinates.length() != 2 || Double.isNaN(magnitude)) {
            return null;
        }

        // Coordinates arrive longitude first: [-97.5, 35.4] becomes LatLng(35.4, -97.5).
        Earthquake earthquake = new Earthquake(id, new LatLng(coordinates.optDouble(1), coordinates.optDouble(0)), magnitude);
        JSONObject depth = json.optJSONObject("depth");
        // Depth is assigned only when its object is present; without it the field is never
        // assigned.
        if (depth != null) {
            earthquake.depth = DataValue.build(depth.optDouble("value"), depth.optString("units", null));
        }
        earthquake.place = json.optString("place", null);

        String time = json.optString("time", null);
        if (time != null) {
            try {
                // A parse failure is swallowed here, so one bad time does not drop the whole
                // quake.
                earthquake.time = getBaronDateParse(time);
            } catch (ParseException e) {
            }
        }
        return earthquake;
    }

    @NonNull
    @Override
    public EarthquakeArray parse(@NonNull JSONArray jsonArray) {
        APIList<Earthquake> list = super.parse(jsonArray);
        return new EarthquakeArray(list);
    }
}
