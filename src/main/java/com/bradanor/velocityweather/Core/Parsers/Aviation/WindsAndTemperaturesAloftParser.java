/*
 * Reads a winds and temperatures aloft JSON item into a WindsAndTemperaturesAloft: the zone id,
 * then one Forecast per object in "forecasts". Issue time and raw text are passed on as strings,
 * while the validity bounds go through getBaronDateParse.
 */
package com.bradanor.velocityweather.Core.Parsers.Aviation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.Aviation.WindsAndTemperaturesAloft;
import com.bradanor.velocityweather.Core.Parsers.Parser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WindsAndTemperaturesAloftParser extends Parser {

    public WindsAndTemperaturesAloftParser() {
        super();
    }

    @Nullable
    @Override
    public WindsAndTemperaturesAloft parseDataItem(@NonNull JSONObject object) {
        WindsAndTemperaturesAloft.Builder windsAndTemperaturesAloftBuilder = WindsAndTemperaturesAloft.builder();

        JSONObject jsonZone = object.optJSONObject("zone");
        if (jsonZone != null) {
            // Without a zone object the id stays unset, and a zone without "id" sets null.
            windsAndTemperaturesAloftBuilder.zoneId(jsonZone.optString("id", null));
        }

        JSONArray forecasts = object.optJSONArray("forecasts");
        if (forecasts != null) {
            List<WindsAndTemperaturesAloft.Forecast> forecastList = new ArrayList<>();

            for (int i = 0; i < forecasts.length(); i++) {
                // Entries that are not objects are skipped; every object entry adds one Forecast,
                // keeping array order.
                JSONObject jsonForecast = forecasts.optJSONObject(i);
                if (jsonForecast != null) {
                    WindsAndTemperaturesAloft.Forecast.Builder forecastBuilder = WindsAndTemperaturesAloft.Forecast.builder();

                    forecastBuilder.issueTime(jsonForecast.optString("issuetime", null));
                    forecastBuilder.rawText(jsonForecast.optString("raw_text", null));

                    try {
                        // A missing bound (read as "") or a parse failure leaves only this bound
                        // unset. The forecast is still added to the list.
                        forecastBuilder.validBegin(getBaronDateParse(jsonForecast.optString("valid_begin")));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    try {
                        // Parsed separately from validBegin, so a bad begin time does not stop the
                        // end time from being set.
                        forecastBuilder.validEnd(getBaronDateParse(jsonForecast.optString("valid_end")));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    forecastList.add(forecastBuilder.build());
                }
            }

            // The list is set even when empty, unlike the volcanic parser's observations and
            // forecasts, which become null. Only a missing "forecasts" key leaves it unset.
            windsAndTemperaturesAloftBuilder.forecasts(forecastList);
        }


        return windsAndTemperaturesAloftBuilder.build();
    }

}
