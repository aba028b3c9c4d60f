/*
 * Parser for hourly forecasts: parseDataItem builds a forecast from each hour object and never
 * returns null, so every item yields one, and parse wraps the list into an HourlyForecastArray.
 */
package com.bradanor.velocityweather.Core.Parsers.Forecasts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Models.Forecasts.HourlyForecastArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the hours of an hourly forecast. Fields an hour lacks stay null, and daylight false.
 */
public class HourlyForecastParser extends Parser {
    @NonNull
    @Override
    protected HourlyForecast parseDataItem(@NonNull JSONObject json) {
        // The forecast is created first, so each field below is set on its own, and a failure in
        // one does not stop the others.
        HourlyForecast forecast = new HourlyForecast();

        try {
            // A start time that does not parse is swallowed and leaves validBegin unset.
            forecast.validBegin = getBaronDateParse(json.optString("valid_begin"));
        } catch (ParseException e) {
        }

        JSONObject temperatureJSON = json.optJSONObject("temperature");
        // The temperature is built only when its object exists.
        if (temperatureJSON != null) {
            forecast.temperature = DataValue.build(temperatureJSON.optDouble("value"),
                    temperatureJSON.optString("units", null));
        }

        JSONObject weatherCode = json.optJSONObject("weather_code");
        if (weatherCode != null) {
            // Only the code's value is read; any text beside it is ignored here.
            forecast.weatherCodeValue = weatherCode.optString("value", null);
        }

        forecast.daylight = json.optBoolean("daylight", false);
        return forecast;
    }

    @NonNull
    @Override
    public HourlyForecastArray parse(@NonNull JSONArray jsonArray) {
        APIList<HourlyForecast> list = super.parse(jsonArray);
        return new HourlyForecastArray(list);
    }
}
