/*
 * Builds TropicalHistory tracks from JSON. parseDataItem feeds each point object to
 * parseHistoryPoint, which requires coordinates, time and a wind classification and adds sustained
 * wind and gust. Points that throw are logged and skipped, and only when at least one survives is
 * a history created and its issue time attached; otherwise null is returned. The array overload
 * wraps the base class's list in a TropicalHistoryArray.
 */
package com.bradanor.velocityweather.Core.Parsers.Tropical;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCyclonePoint;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalHistory;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalHistoryArray;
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

public class TropicalCycloneHistoryParser extends Parser {

    // region Private

    private TropicalCyclonePoint parseHistoryPoint(int index,
                                                   @NonNull JSONObject jsonPoint)
            throws JSONException, ParseException {
        Preconditions.checkNotNull(jsonPoint, "jsonPoint cannot be null");
        // Each of these get* calls throws JSONException when its key is missing, which makes the
        // caller skip this point.
        JSONArray coordinatesJSON = jsonPoint.getJSONArray("coordinates");
        JSONObject jsonWind = jsonPoint.getJSONObject("wind");
        JSONObject classificationJSON = jsonWind.getJSONObject("classification");
        String dateTimeString = jsonPoint.getString("time");
        // Coordinates are [longitude, latitude]: [-60.2, 15.3] becomes LatLng(15.3, -60.2).
        LatLng coordinates = new LatLng(coordinatesJSON.getDouble(1),
                coordinatesJSON.getDouble(0));
        Date dateTime = getBaronDateParse(dateTimeString);
        String classificationId = classificationJSON.getString("value");
        String classificationText = classificationJSON.getString("text");

        // Every history point gets cone type 0, unlike the index-based 1 or 2 in cone forecasts.
        TropicalCyclonePoint point = new TropicalCyclonePoint(coordinates,
                0, dateTime, classificationText, classificationId);
        // Both wind values share the wind object's units and read as NaN when missing.
        DataValue maxSustained = DataValue.build(jsonWind.optDouble("max_sustained"),
                jsonWind.optString("units", null));
        point.windMaxSustained = maxSustained;
        DataValue gust = DataValue.build(jsonWind.optDouble("gust"),
                jsonWind.optString("units", null));
        point.windGust = gust;
        return point;
    }

    // endregion

    // region Parser

    @Override
    @Nullable
    public TropicalHistory parseDataItem(@NonNull JSONObject jsonItem) {
        Preconditions.checkNotNull(jsonItem, "jsonItem cannot be null");
        String vortexId = jsonItem.optString("name");
        if (vortexId == null) {
            return null;
        }
        JSONArray pointsJSON = jsonItem.optJSONArray("points");
        if (pointsJSON == null) {
            return null;
        }
        Preconditions.checkNotNull(pointsJSON, "jsonPoints cannot be null");
        List<TropicalCyclonePoint> points = new ArrayList<>();
        int pointsLength = pointsJSON.length();
        // Parse failures are logged per point, and the loop keeps going so one bad point does not
        // lose the track.
        for (int i = 0; i < pointsLength; i++) {
            JSONObject jsonPoint = pointsJSON.optJSONObject(i);
            if (jsonPoint != null) {
                try {
                    points.add(parseHistoryPoint(i, jsonPoint));
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        TropicalHistory history = null;
        // The issue time is read only when a history exists; an unparseable one is logged and
        // leaves issueTime unset.
        if (points.size() > 0) {
            history = new TropicalHistory(vortexId, points);
            try {
                history.issueTime = getBaronDateParse(jsonItem.optString("issuetime"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return history;
    }

    @Nullable
    @Override
    public TropicalHistory parse(@NonNull JSONObject jsonData) {
        Preconditions.checkNotNull(jsonData, "jsonData cannot be null");
        return parseDataItem(jsonData);
    }

    @NonNull
    @Override
    public TropicalHistoryArray parse(@NonNull JSONArray jsonArray) {
        Preconditions.checkNotNull(jsonArray, "jsonArray cannot be null");
        // Only the typed wrapper is added around the list from the base class.
        APIList<TropicalHistory> list = super.parse(jsonArray);
        return new TropicalHistoryArray(list);
    }

    // endregion
}
