/*
 * Parser for daily forecasts: parseDataItem reads the daytime and nighttime objects through
 * parseForecast, builds a DailyForecast from whichever exist, and parse wraps the resulting list
 * into a DailyForecastArray. parseForecast in turn uses parseDate for the validity times and
 * parseDataValue for the value-with-units objects.
 */
package com.bradanor.velocityweather.Core.Parsers.Forecasts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecastArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the days of a daily forecast, each in its daytime and nighttime part. A day with neither
 * part is dropped.
 */
public class DailyForecastParser extends Parser {
    @Nullable
    @Override
    protected DailyForecast parseDataItem(@NonNull JSONObject json) {
        // Both parts are read before the check, since either one alone is enough to keep the day.
        DailyForecast.Forecast daytime = parseForecast(json.optJSONObject("daytime"));
        DailyForecast.Forecast nighttime = parseForecast(json.optJSONObject("nighttime"));
        // Example: {"daytime":{...}} gives a day whose nighttime part is null, while {} gives no
        // day.
        if (daytime == null && nighttime == null) {
            return null;
        }

        DailyForecast day = new DailyForecast();
        day.daytimeForecast = daytime;
        day.nighttimeForecast = nighttime;
        return day;
    }

    @NonNull
    @Override
    public DailyForecastArray parse(@NonNull JSONArray jsonArray) {
        APIList<DailyForecast> list = super.parse(jsonArray);
        return new DailyForecastArray(list);
    }

    /**
     * One part of a day. The daytime temperature is the high, the nighttime one the low; fields
     * the part lacks stay null.
     */
    @Nullable
    private DailyForecast.Forecast parseForecast(@Nullable JSONObject json) {
        // A missing part object yields null here, and that is what lets parseDataItem tell absent
        // parts apart.
        if (json == null) {
            return null;
        }

        DailyForecast.Forecast forecast = new DailyForecast.Forecast();
        forecast.validBegin = parseDate(json, "valid_begin");
        forecast.validEnd = parseDate(json, "valid_end");
        // Each value-with-units field stays null when its key is missing.
        forecast.temperature = parseDataValue(json.optJSONObject("temperature"));
        forecast.precipitationProbability = parseDataValue(json.optJSONObject("precip_probability"));

        JSONObject weatherCode = json.optJSONObject("weather_code");
        // The weather code is an object holding a value and a text; both are read only when that
        // object exists.
        if (weatherCode != null) {
            forecast.weatherCodeValue = weatherCode.optString("value", null);
            forecast.weatherCodeText = weatherCode.optString("text", null);
        }

        // The worded description comes only for US forecasts.
        forecast.description = json.optString("description", null);
        forecast.text = json.optString("text", null);
        return forecast;
    }

    @Nullable
    private Date parseDate(@NonNull JSONObject json, @NonNull String key) {
        try {
            // Any ParseException leaves this validity time null instead of failing the whole part.
            return getBaronDateParse(json.optString(key));
        } catch (ParseException e) {
            return null;
        }
    }

    @Nullable
    private static DataValue parseDataValue(@Nullable JSONObject json) {
        // Static because it uses no parser state; the units may be null when the key is absent.
        return json == null ? null : DataValue.build(json.optDouble("value"), json.optString("units", null));
    }
}
