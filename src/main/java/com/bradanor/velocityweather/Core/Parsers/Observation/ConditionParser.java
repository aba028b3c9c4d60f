/*
 * Builds a Condition from one observation object, filling each measured field from a nested
 * {"value", "units"} object through parseDataValue, and the wind pair from a further nested "wind"
 * object. Every lookup is optional, so a partial observation still yields a Condition, and no
 * missing key makes this code throw.
 */
package com.bradanor.velocityweather.Core.Parsers.Observation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Parsers.Parser;

import org.json.JSONObject;

/**
 * Reads the observation at a point into a Condition. Fields the observation lacks stay null, and
 * daylight false.
 */
public class ConditionParser extends Parser {
    /**
     * Always returns a Condition, since parseDataItem never returns null.
     */
    @Nullable
    @Override
    public Condition parse(@NonNull JSONObject json) {
        return parseDataItem(json);
    }

    @NonNull
    @Override
    protected Condition parseDataItem(@NonNull JSONObject json) {
        Condition condition = new Condition();
        condition.temperature = parseDataValue(json.optJSONObject("temperature"));
        condition.dewPoint = parseDataValue(json.optJSONObject("dew_point"));

        // Without a "wind" object, both windSpeed and windDirection stay null.
        JSONObject windJSON = json.optJSONObject("wind");
        if (windJSON != null) {
            condition.windSpeed = parseDataValue(windJSON.optJSONObject("speed"));
            condition.windDirection = parseDataValue(windJSON.optJSONObject("direction"));
        }

        condition.cloudCover = parseDataValue(json.optJSONObject("cloud_cover"));
        condition.visibility = parseDataValue(json.optJSONObject("visibility"));

        JSONObject weatherCode = json.optJSONObject("weather_code");
        if (weatherCode != null) {
            condition.weatherCodeValue = weatherCode.optString("value", null);
            condition.weatherCodeText = weatherCode.optString("text", null);
        }

        condition.daylight = json.optBoolean("daylight", false);
        condition.rawMetar = json.optString("raw_metar", null);
        return condition;
    }

    @Nullable
    private static DataValue parseDataValue(@Nullable JSONObject json) {
        // An object with no "value" hands NaN from optDouble to DataValue.build, and one with no
        // "units" hands null.
        return json == null ? null : DataValue.build(json.optDouble("value"), json.optString("units", null));
    }
}
