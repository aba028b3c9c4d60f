/*
 * Parser for stations: parseDataItem reads the station's identity and position from the nested
 * "station" object, then hands the whole item to a ConditionParser for the latest observation.
 * parse wraps the list into a SensorArray.
 */
package com.bradanor.velocityweather.Core.Parsers.Miscellaneous;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.Sensor;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.SensorArray;
import com.bradanor.velocityweather.Core.Parsers.Observation.ConditionParser;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads stations with their last observation. Each item is an observation, read as the one at a
 * point is, with a "station" holding the station's id, name and [lon, lat]; a station without id
 * or coordinates is dropped.
 */
public class SensorParser extends Parser {
    /**
     * One ConditionParser per SensorParser, reused for every item rather than created for each
     * station.
     */
    private final ConditionParser conditionParser = new ConditionParser();

    @Nullable
    @Override
    protected Sensor parseDataItem(@NonNull JSONObject json) {
        // Without the nested object there is nothing to identify the station by, so the item is
        // skipped before any coordinates are read.
        JSONObject station = json.optJSONObject("station");
        if (station == null) {
            return null;
        }
        String identifier = station.optString("id", null);
        JSONArray coordinates = station.optJSONArray("coordinates");
        if (identifier == null || coordinates == null || coordinates.length() != 2) {
            return null;
        }

        Sensor sensor = new Sensor(identifier, new LatLng(coordinates.optDouble(1), coordinates.optDouble(0)));
        sensor.name = station.optString("name", null);
        // The whole item goes to the condition parser, not just the station object, because the
        // observation fields sit beside "station".
        sensor.lastCondition = conditionParser.parse(json);
        return sensor;
    }

    @NonNull
    @Override
    public SensorArray parse(@NonNull JSONArray jsonArray) {
        APIList<Sensor> list = super.parse(jsonArray);
        return new SensorArray(list);
    }
}
