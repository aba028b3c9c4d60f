/*
 * Builds HurricaneHunter flight tracks from JSON: each item needs aircraft_id and a points array,
 * and every point object goes through parsePoint into a HurricaneHunterPoint. Points that fail to
 * parse are logged and skipped, and an item with no surviving points yields null. The point at
 * array index 0 is typed AIRPLANE and the rest BASE. Mission metadata and issue time are added
 * after the hunter is built, and the array overload wraps the base class's list in a
 * HurricaneHunterArray.
 */
package com.bradanor.velocityweather.Core.Parsers.Tropical;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Tropical.HurricaneHunter;
import com.bradanor.velocityweather.Core.Models.Tropical.HurricaneHunterArray;
import com.bradanor.velocityweather.Core.Models.Tropical.HurricaneHunterPoint;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses {@link org.json.JSONObject} and {@link org.json.JSONArray}s in to {@link HurricaneHunter}.
 */
public class HurricaneHunterParser extends Parser {

    // region Private

    private HurricaneHunterPoint parsePoint(HurricaneHunterPoint.Type type,
                                            @NonNull JSONObject jsonPoint)
            throws JSONException, ParseException {
        Preconditions.checkNotNull(jsonPoint, "jsonPoint cannot be null");
        // Only the coordinates array itself is required here; its entries are read with optDouble,
        // so a short array gives NaN coordinates rather than an exception. Order is [longitude,
        // latitude].
        JSONArray coordinatesJSON = jsonPoint.getJSONArray("coordinates");
        String dateTimeString = jsonPoint.optString("time");
        LatLng coordinates = new LatLng(coordinatesJSON.optDouble(1),
                coordinatesJSON.optDouble(0));
        // A time that is missing (optString gives "") or unparseable throws ParseException out of
        // this method, so the caller drops the whole point.
        Date time = getBaronDateParse(dateTimeString);
        HurricaneHunterPoint point = new HurricaneHunterPoint(type, coordinates, time);
        // weatherType and comments default to "" when absent, whereas the nested fields below stay
        // null when their object or key is missing.
        point.weatherType = jsonPoint.optString("weather_type");
        point.comments = jsonPoint.optString("comments");
        JSONObject altitudeJSON = jsonPoint.optJSONObject("altitude");
        if (altitudeJSON != null) {
            DataValue altitude = DataValue.build(altitudeJSON.optDouble("value"),
                    altitudeJSON.optString("units", null));
            point.altitude = altitude;
        }
        // Wind speed and direction are independent; a wind object holding only report still sets
        // windReport.
        JSONObject windJSON = jsonPoint.optJSONObject("wind");
        if (windJSON != null) {
            JSONObject windSpeedJSON = windJSON.optJSONObject("speed");
            if (windSpeedJSON != null) {
                point.windSpeed = DataValue.build(windSpeedJSON.optDouble("value"),
                        windSpeedJSON.optString("units", null));
            }
            JSONObject windDirectionJSON = windJSON.optJSONObject("direction");
            if (windDirectionJSON != null) {
                point.windDirection = DataValue.build(windDirectionJSON.optDouble("value"),
                        windDirectionJSON.optString("units", null));
            }
            point.windReport = windJSON.optString("report", null);
        }
        JSONObject temperatureJSON = jsonPoint.optJSONObject("temperature");
        if (temperatureJSON != null) {
            point.temperature = DataValue.build(temperatureJSON.optDouble("value"),
                    temperatureJSON.optString("units", null));
        }
        // All three turbulence fields come from one object, and each is null when its key is
        // missing.
        JSONObject turbulenceJSON = jsonPoint.optJSONObject("turbulence");
        if (turbulenceJSON != null) {
            point.turbulenceFrequency = turbulenceJSON.optString("frequency", null);
            point.turbulenceLocation = turbulenceJSON.optString("location", null);
            point.turbulenceType = turbulenceJSON.optString("type", null);
        }
        return point;
    }

    // endregion

    // region Parser

    @Nullable
    @Override
    public HurricaneHunter parseDataItem(@NonNull JSONObject jsonItem) {
        // The null fallback makes a missing aircraft_id end parsing at once with null.
        String aircraftId = jsonItem.optString("aircraft_id", null);
        if (aircraftId == null) {
            return null;
        }
        JSONArray pointsJSON = jsonItem.optJSONArray("points");
        if (pointsJSON == null) {
            return null;
        }
        Preconditions.checkNotNull(pointsJSON, "jsonPoint cannot be null");
        List<HurricaneHunterPoint> points = new ArrayList<>();
        for (int i = 0; i < pointsJSON.length(); i++) {
            JSONObject jsonPoint = pointsJSON.optJSONObject(i);
            if (jsonPoint != null) {
                // The type follows the array index, not the output position: if element 0 is not
                // an object or fails to parse, no AIRPLANE point is produced and the first
                // returned point is BASE.
                try {
                    // First point should be airplane. Everywhere else is base.
                    HurricaneHunterPoint.Type type = i == 0 ?
                            HurricaneHunterPoint.Type.AIRPLANE :
                            HurricaneHunterPoint.Type.BASE;
                    points.add(parsePoint(type, jsonPoint));
                } catch (JSONException | ParseException e) {
                    // A failed point is logged and skipped; the rest of the track still parses.
                    e.printStackTrace();
                }
            }
        }
        // A hunter needs at least one point, so with every point dropped the item is discarded.
        if (points.isEmpty()) {
            return null;
        }

        HurricaneHunter hurricaneHunter = new HurricaneHunter(aircraftId, points);
        // These metadata strings use a null fallback, so absent keys leave the fields null.
        hurricaneHunter.basin = jsonItem.optString("basin", null);
        hurricaneHunter.missionName = jsonItem.optString("mission_name", null);
        hurricaneHunter.missionNumber = jsonItem.optString("mission_number", null);
        hurricaneHunter.source = jsonItem.optString("source", null);
        // An issue time that is missing (read as "") or fails to parse is logged and issueTime
        // stays unset; the hunter is still returned.
        String issueTime = jsonItem.optString("issuetime");
        try {
            hurricaneHunter.issueTime = getBaronDateParse(issueTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return hurricaneHunter;
    }

    @Nullable
    @Override
    public HurricaneHunter parse(@NonNull JSONObject jsonItem) {
        return parseDataItem(jsonItem);
    }

    @NonNull
    @Override
    public HurricaneHunterArray parse(@NonNull JSONArray jsonArray) {
        // Only the typed container is added around the list the base class produces.
        APIList<HurricaneHunter> list = super.parse(jsonArray);
        return new HurricaneHunterArray(list);
    }

    // endregion
}
