/*
 * Maps one volcanic-ash advisory JSON item onto a VolcanicEruption in four independent sections:
 * advisory text with a parsed eruption time, volcano identity and position, observed ash areas,
 * and forecast ash areas. Each section is read only when its key holds the expected JSON type, so
 * any one can be absent without stopping the others. Observation and forecast times are kept as
 * raw strings, unlike the eruption time. Each area becomes a LatLng polygon built from
 * longitude-latitude pairs.
 */
package com.bradanor.velocityweather.Core.Parsers.Aviation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.Aviation.VolcanicEruption;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VolcanicEruptionParser extends Parser {

    public VolcanicEruptionParser() {
        super();
    }

    @Nullable
    @Override
    public VolcanicEruption parseDataItem(@NonNull JSONObject object) {
        VolcanicEruption.Builder volcanicEruptionBuilder = VolcanicEruption.builder();

        // Without an advisory object, the number, source, colour code, remarks, next and eruption
        // fields all stay unset.
        JSONObject advisory = object.optJSONObject("advisory");
        if (advisory != null) {
            volcanicEruptionBuilder.advisoryNumber(advisory.optString("number", null));
            volcanicEruptionBuilder.advisorySource(advisory.optString("source", null));
            volcanicEruptionBuilder.advisoryAviationColorCode(advisory.optString("aviation_color_code", null));
            volcanicEruptionBuilder.advisoryRemarks(advisory.optString("remarks", null));
            volcanicEruptionBuilder.advisoryNext(advisory.optString("next", null));

            JSONObject eruption = advisory.optJSONObject("eruption");
            if (eruption != null) {
                volcanicEruptionBuilder.advisoryEruptionRawText(eruption.optString("raw_text", null));

                try {
                    // A missing time (read as "") or a ParseException is only logged and leaves
                    // the eruption time unset. Fields already set are kept.
                    volcanicEruptionBuilder.advisoryEruptionTime(getBaronDateParse(eruption.optString("time")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        JSONObject volcano = object.optJSONObject("volcano");
        if (volcano != null) {
            volcanicEruptionBuilder.volcanoName(volcano.optString("name", null));
            // A missing or non-numeric volcano number becomes 0.
            volcanicEruptionBuilder.volcanoNumber(volcano.optInt("number"));
            volcanicEruptionBuilder.volcanoArea(volcano.optString("area", null));

            JSONArray coordinates = volcano.optJSONArray("coordinates");
            if (coordinates != null) {
                // Pairs are longitude first: [x, y] gives LatLng(y, x), and a missing entry reads
                // as NaN.
                double lat = coordinates.optDouble(1);
                double lng = coordinates.optDouble(0);
                volcanicEruptionBuilder.volcanoCoordinate(new LatLng(lat, lng));
            }

            JSONObject summitElevation = volcano.optJSONObject("summit_elevation");
            if (summitElevation != null) {
                // Missing units fall back to null here, while a missing value still reads as NaN.
                volcanicEruptionBuilder.volcanoSummitElevation(DataValue.build(summitElevation.optDouble("value"), summitElevation.optString("units", null)));
            }
        }

        JSONArray observations = object.optJSONArray("observations");
        if (observations != null) {
            List<VolcanicEruption.Observation> observationList = new ArrayList<>();

            for (int i = 0; i < observations.length(); i++) {
                JSONObject jsonObservation = observations.optJSONObject(i);
                // Entries that are not objects are skipped rather than added as empty
                // observations.
                if (jsonObservation != null) {
                    VolcanicEruption.Observation.Builder observationBuilder = VolcanicEruption.Observation.builder();
                    observationBuilder.rawText(jsonObservation.optString("raw_text", null));
                    // Issue time is passed through as the raw string, not parsed into a date.
                    observationBuilder.issueTime(jsonObservation.optString("issuetime", null));

                    JSONObject geometry = jsonObservation.optJSONObject("geometry");
                    if (geometry != null) {
                        // A geometry with no usable "coordinates" array still sets an empty
                        // polygon, so only an absent geometry leaves the polygon unset.
                        List<LatLng> polygon = new ArrayList<>();

                        JSONArray coordinates = geometry.optJSONArray("coordinates");
                        if (coordinates != null) {
                            for (int j = 0; j < coordinates.length(); j++) {
                                JSONArray coordinate = coordinates.optJSONArray(j);
                                // Elements that are not arrays are skipped silently, so a ring of
                                // four pairs with one bad entry yields three points.
                                if (coordinate != null) {
                                    double lat = coordinate.optDouble(1);
                                    double lng = coordinate.optDouble(0);
                                    polygon.add(new LatLng(lat, lng));
                                }
                            }
                        }

                        observationBuilder.polygon(polygon);
                    }

                    observationList.add(observationBuilder.build());
                }
            }

            // An array with no object entries is stored as null, so consumers see the same null
            // for an empty array as for a missing key. An absent key leaves the field unset
            // entirely.
            volcanicEruptionBuilder.observations(observationList.isEmpty() ? null : observationList);
        }

        JSONArray forecasts = object.optJSONArray("forecasts");
        if (forecasts != null) {
            List<VolcanicEruption.Forecast> forecastList = new ArrayList<>();

            for (int i = 0; i < forecasts.length(); i++) {
                JSONObject jsonForecast = forecasts.optJSONObject(i);
                if (jsonForecast != null) {
                    VolcanicEruption.Forecast.Builder forecastBuilder = VolcanicEruption.Forecast.builder();
                    forecastBuilder.rawText(jsonForecast.optString("raw_text", null));
                    forecastBuilder.validTime(jsonForecast.optString("valid_time", null));

                    JSONObject geometry = jsonForecast.optJSONObject("geometry");
                    if (geometry != null) {
                        List<LatLng> polygon = new ArrayList<>();

                        JSONArray coordinates = geometry.optJSONArray("coordinates");
                        if (coordinates != null) {
                            for (int j = 0; j < coordinates.length(); j++) {
                                try {
                                    // Unlike the observation loop, a non-array element here throws
                                    // JSONException. It is logged and skipped, so the polygon
                                    // keeps the remaining points.
                                    JSONArray coordinate = coordinates.getJSONArray(j);
                                    double lat = coordinate.optDouble(1);
                                    double lng = coordinate.optDouble(0);
                                    polygon.add(new LatLng(lat, lng));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        forecastBuilder.polygon(polygon);
                    }

                    forecastList.add(forecastBuilder.build());
                }
            }

            // The same empty-to-null rule as for observations applies.
            volcanicEruptionBuilder.forecasts(forecastList.isEmpty() ? null : forecastList);
        }

        return volcanicEruptionBuilder.build();
    }

}
