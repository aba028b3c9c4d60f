/*
 * Turns tropical cyclone cone forecasts from JSON into TropicalConeForecast objects. parseDataItem
 * sends each point object to parseConePoint, which needs coordinates, time and a wind
 * classification, adds the cone radius and its endpoints when present, and tags the point by its
 * array index. Points that fail are logged and skipped, and a forecast with no points is null.
 * Movement, pressure and the cone polygon are attached afterwards, each only when present, and the
 * array overload wraps the base class's list in a TropicalConeForecastArray.
 */
package com.bradanor.velocityweather.Core.Parsers.Tropical;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalConeForecast;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalConeForecastArray;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCyclonePoint;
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

public class TropicalCycloneConeParser extends Parser {

    // region Private

    private TropicalCyclonePoint parseConePoint(int index, @NonNull JSONObject jsonPoint)
            throws JSONException, ParseException {
        Preconditions.checkNotNull(jsonPoint, "jsonPoint cannot be null");
        // coordinates, wind, wind.classification and time are all read with get* calls, so any one
        // missing throws JSONException and the caller skips the point.
        JSONArray coordinatesJSON = jsonPoint.getJSONArray("coordinates");
        JSONObject windJSON = jsonPoint.getJSONObject("wind");
        JSONObject classificationJSON = windJSON.getJSONObject("classification");
        String dateTimeString = jsonPoint.getString("time");
        // Coordinates are [longitude, latitude]: [-75.0, 28.5] becomes LatLng(28.5, -75.0).
        LatLng coordinates = new LatLng(coordinatesJSON.getDouble(1),
                coordinatesJSON.getDouble(0));

        // The first point gets a different point type than the following ones
        int coneType = (index == 0) ? 1 : 2;

        Date dateTime = getBaronDateParse(dateTimeString);
        String classificationId = classificationJSON.getString("value");
        String classificationText = classificationJSON.getString("text");

        // The cone type comes from the array index, so if element 0 is skipped no point gets type
        // 1.
        TropicalCyclonePoint point = new TropicalCyclonePoint(coordinates, coneType, dateTime,
                classificationText, classificationId);
        // Cone radius is optional; when present, endPoints is always set, to an empty list if
        // endpoints is missing, and it stays unset otherwise.
        JSONObject coneRadiusJSON = jsonPoint.optJSONObject("cone_radius");
        if (coneRadiusJSON != null) {
            DataValue coneRadius = DataValue.build(coneRadiusJSON.optDouble("value"),
                    coneRadiusJSON.optString("units", null));
            point.coneRadius = coneRadius;
            List<LatLng> endpoints = new ArrayList<>();
            JSONArray endpointsJSON = coneRadiusJSON.optJSONArray("endpoints");
            if (endpointsJSON != null) {
                int endpointLength = endpointsJSON.length();
                for (int i = 0; i < endpointLength; i++) {
                    // Each endpoint is a [longitude, latitude] pair; non-array entries are skipped
                    // and missing numbers become NaN through optDouble.
                    JSONArray endpointJSON = endpointsJSON.optJSONArray(i);
                    if (endpointJSON == null) {
                        continue;
                    }
                    LatLng endpoint = new LatLng(endpointJSON.optDouble(1),
                            endpointJSON.optDouble(0));
                    endpoints.add(endpoint);
                }
            }
            point.endPoints = endpoints;
        }
        // Sustained wind and gust share the single units string of the wind object, and missing
        // numbers become NaN.
        DataValue maxSustained = DataValue.build(windJSON.optDouble("max_sustained"),
                windJSON.optString("units", null));
        point.windMaxSustained = maxSustained;
        DataValue gust = DataValue.build(windJSON.optDouble("gust"),
                windJSON.optString("units", null));
        point.windGust = gust;

        return point;
    }

    // endregion

    // region Parser

    @Override
    @Nullable
    public TropicalConeForecast parseDataItem(@NonNull JSONObject item) {
        Preconditions.checkNotNull(item, "item cannot be null");
        String vortexId = item.optString("name");
        if (vortexId == null) {
            return null;
        }
        JSONArray pointsJSON = item.optJSONArray("points");
        if (pointsJSON == null) {
            return null;
        }
        Preconditions.checkNotNull(pointsJSON, "jsonPoints cannot be null");
        List<TropicalCyclonePoint> points = new ArrayList<>();
        int pointsLength = pointsJSON.length();
        // Failed points are logged and skipped, so the list keeps the order of the points that
        // parsed.
        for (int i = 0; i < pointsLength; i++) {
            JSONObject jsonPoint = pointsJSON.optJSONObject(i);
            if (jsonPoint != null) {
                try {
                    points.add(parseConePoint(i, jsonPoint));
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Without at least one point the forecast is not built.
        if (points.isEmpty()) {
            return null;
        }

        TropicalConeForecast coneForecast = new TropicalConeForecast(vortexId, points);
        // source and type fall back to null; issueTime stays unset when it fails to parse.
        coneForecast.source = item.optString("source", null);
        coneForecast.type = item.optString("type", null);
        try {
            coneForecast.issueTime = getBaronDateParse(item.optString("issuetime"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Direction and speed are independent under movement, each set only when its object
        // exists.
        JSONObject movementJSON = item.optJSONObject("movement");
        if (movementJSON != null) {
            JSONObject directionJSON = movementJSON.optJSONObject("direction");
            if (directionJSON != null) {
                DataValue direction = DataValue.build(directionJSON.optDouble("value"),
                        directionJSON.optString("units", null));
                coneForecast.direction = direction;
            }
            JSONObject speedJSON = movementJSON.optJSONObject("speed");
            if (speedJSON != null) {
                DataValue speed = DataValue.build(speedJSON.optDouble("value"),
                        speedJSON.optString("units", null));
                coneForecast.speed = speed;
            }
        }
        JSONObject pressureJSON = item.optJSONObject("pressure");
        if (pressureJSON != null) {
            DataValue pressure = DataValue.build(pressureJSON.optDouble("value"),
                    pressureJSON.optString("units", null));
            coneForecast.pressure = pressure;
        }
        // Each polygon vertex must be a [longitude, latitude] array with both numbers; a bad
        // vertex is logged and skipped, and an all-bad polygon still sets an empty list.
        JSONArray polygonPointsJSON = item.optJSONArray("cone_polygon");
        if (polygonPointsJSON != null) {
            List<LatLng> polygonPoints = new ArrayList<>();
            for (int j = 0; j < polygonPointsJSON.length(); j++) {
                LatLng polygonPoint = null;
                try {
                    JSONArray polygonPointJSON = polygonPointsJSON.getJSONArray(j);
                    polygonPoint = new LatLng(polygonPointJSON.getDouble(1),
                            polygonPointJSON.getDouble(0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (polygonPoint != null) {
                    polygonPoints.add(polygonPoint);
                }
            }
            coneForecast.polygonPoints = polygonPoints;
        }

        return coneForecast;
    }

    @Nullable
    @Override
    public TropicalConeForecast parse(@NonNull JSONObject jsonData) {
        Preconditions.checkNotNull(jsonData, "jsonData cannot be null");
        return parseDataItem(jsonData);
    }

    @NonNull
    @Override
    public TropicalConeForecastArray parse(@NonNull JSONArray jsonArray) {
        Preconditions.checkNotNull(jsonArray, "jsonArray cannot be null");
        // Only the typed wrapper is added around the list from the base class.
        APIList<TropicalConeForecast> list = super.parse(jsonArray);
        return new TropicalConeForecastArray(list);
    }

    // endregion
}
