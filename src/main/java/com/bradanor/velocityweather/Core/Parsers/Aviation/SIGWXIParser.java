/*
 * Builds a SIGWX chart description from JSON: top-level identifiers, then one FlightLevel per
 * "flight_levels" entry. Each level carries two forecast lists produced by the shared
 * parseForecasts helper. Timestamps go through getBaronDateParse and image links through URL, and
 * a failure in either is logged and leaves only that field unset.
 */
package com.bradanor.velocityweather.Core.Parsers.Aviation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.Aviation.SIGWX;
import com.bradanor.velocityweather.Core.Parsers.Parser;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SIGWXIParser extends Parser {

    public SIGWXIParser() {
        super();
    }

    /**
     * Returns null, not an empty list, when the array is absent, so a level's color or monochrome
     * list may be null. Otherwise it yields one Forecast per element in array order, even when an
     * element has none of the expected keys.
     */
    private List<SIGWX.FlightLevel.Forecast> parseForecasts(JSONArray jsonArray) {
        if (jsonArray != null) {
            List<SIGWX.FlightLevel.Forecast> forecasts = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                SIGWX.FlightLevel.Forecast.Builder forecastBuilder = SIGWX.FlightLevel.Forecast.builder();

                JSONObject jsonObject = jsonArray.optJSONObject(i);
                String issueTimeString = jsonObject.optString("issuetime", null);

                try {
                    forecastBuilder.issueTime(issueTimeString != null ? getBaronDateParse(issueTimeString) : null);
                } catch (ParseException e) {
                    e.printStackTrace();
                }


                String validTimeString = jsonObject.optString("valid_time", null);

                try {
                    forecastBuilder.validTime(validTimeString != null ? getBaronDateParse(validTimeString) : null);
                } catch (ParseException e) {
                    e.printStackTrace();
                }


                String imageURLString = jsonObject.optString("image", null);
                try {
                    // A malformed link is logged and the forecast is still added, just without an
                    // image URL.
                    URL imageURL = imageURLString != null ? new URL(imageURLString.replaceAll("\"", "")) : null;
                    forecastBuilder.imageUrl(imageURL);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                forecasts.add(forecastBuilder.build());
            }

            return forecasts;
        }
        return null;
    }

    @Nullable
    @Override
    public SIGWX parseDataItem(@NonNull JSONObject object) {
        SIGWX.Builder sigwxBuilder = SIGWX.builder();

        sigwxBuilder.icaoCode(object.optString("icao_code", null));
        sigwxBuilder.name(object.optString("name", null));
        sigwxBuilder.abbreviatedName(object.optString("abbreviated_name", null));
        JSONArray flightLevels = object.optJSONArray("flight_levels");

        // Without "flight_levels" the builder never receives a list, while an empty array gives an
        // empty list.
        if (flightLevels != null) {
            List<SIGWX.FlightLevel> flightLevelList = new ArrayList<>();

            for (int i = 0; i < flightLevels.length(); i++) {
                SIGWX.FlightLevel.Builder flightLevelBuilder = SIGWX.FlightLevel.builder();

                JSONObject jsonObject = flightLevels.optJSONObject(i);

                flightLevelBuilder.name(jsonObject.optString("name", null));
                // A missing min or max becomes 0, so a level with neither reads as the range 0 to
                // 0.
                flightLevelBuilder.min(jsonObject.optInt("min", 0));
                flightLevelBuilder.max(jsonObject.optInt("max", 0));

                flightLevelBuilder.colorForecasts(parseForecasts(jsonObject.optJSONArray("color_forecasts")));
                flightLevelBuilder.monochromeForecasts(parseForecasts(jsonObject.optJSONArray("monochrome_forecasts")));

                flightLevelList.add(flightLevelBuilder.build());
            }
            sigwxBuilder.flightLevels(flightLevelList);
        }

        return sigwxBuilder.build();
    }

}
