/*
 * Converts spaghetti-plot JSON, a set of named, colored model tracks, into SpaghettiPlot objects.
 * parseDataItem walks the models array, and for each model parsePoints turns its points into dated
 * SpaghettiPlotPoints, silently dropping any that lack coordinates or a parseable time. Models
 * without a usable name, color or point are left out, and the plot itself needs at least one
 * model. The array overload wraps the base class's list in a SpaghettiPlotArray.
 */
package com.bradanor.velocityweather.Core.Parsers.Tropical;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlot;
import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlotArray;
import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlotModel;
import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlotPoint;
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

public class SpaghettiPlotParser extends Parser {

    // region Private

    @NonNull
    private List<SpaghettiPlotPoint> parsePoints(@NonNull JSONArray jsonPoints) {
        Preconditions.checkNotNull(jsonPoints, "jsonPoints cannot be null");
        List<SpaghettiPlotPoint> points = new ArrayList<>();
        // Length is read once; entries that are not objects are skipped without error.
        int length = jsonPoints.length();
        for (int i = 0;  i < length; i++) {
            JSONObject jsonPoint = jsonPoints.optJSONObject(i);
            if (jsonPoint == null) {
                continue;
            }
            SpaghettiPlotPoint point = null;
            Preconditions.checkNotNull(jsonPoint, "jsonPoint cannot be null");
            try {
                // Coordinates are [longitude, latitude]: [-80.1, 25.7] becomes LatLng(25.7,
                // -80.1). Both numbers and time are required, and getString makes a missing time a
                // JSONException rather than a parse of an empty string.
                JSONArray coordinatesJSON = jsonPoint.getJSONArray("coordinates");
                LatLng coordinates = new LatLng(coordinatesJSON.getDouble(1),
                        coordinatesJSON.getDouble(0));
                Date time = getBaronDateParse(jsonPoint.getString("time"));
                point = new SpaghettiPlotPoint(coordinates, time);
            } catch (JSONException e) {
                // Will be null
            } catch (ParseException e) {
                // Will be null
            }
            // Only fully built points are kept, so the list can be empty but is never null.
            if (point != null) {
                points.add(point);
            }
        }
        return points;
    }

    // endregion

    // region Parser

    @Nullable
    @Override
    public SpaghettiPlot parseDataItem(@NonNull JSONObject jsonItem) {
        // Returns null when models is missing or when no model survives. A model needs name, a
        // color parseColor reads, and points, and it is dropped when none of its points parse.
        Preconditions.checkNotNull(jsonItem, "item cannot be null");
        JSONArray modelsJSON = jsonItem.optJSONArray("models");
        if (modelsJSON == null) {
            return null;
        }
        List<SpaghettiPlotModel> models = new ArrayList<>();
        int length = modelsJSON.length();
        for (int i = 0; i < length; i++) {
            SpaghettiPlotModel model = null;
            JSONObject jsonModel = modelsJSON.optJSONObject(i);
            if (jsonModel == null) {
                continue;
            }
            Preconditions.checkNotNull(jsonModel, "jsonModel cannot be null");
            try {
                String name = jsonModel.getString("name");
                String color = jsonModel.getString("color");
                // The color is parsed before the points, so a bad color drops the model without
                // reading them; "#FF0000" gives the opaque red int 0xFFFF0000.
                int iColor = Color.parseColor(color);
                JSONArray pointsJSON = jsonModel.getJSONArray("points");
                List<SpaghettiPlotPoint> points = parsePoints(pointsJSON);
                // A model whose points all failed is not created.
                if (points.size() >= 1) {
                    model = new SpaghettiPlotModel(name, iColor, points);
                }
            } catch (JSONException | IllegalArgumentException e) {
                // Will be null, also for a color parseColor can't read
            }
            if (model != null) {
                models.add(model);
            }
        }
        if (models.size() < 1) {
            return null;
        }
        SpaghettiPlot spaghettiPlot = new SpaghettiPlot(models);
        // name and type default to "" when absent; issueTime stays unset when its string fails to
        // parse.
        spaghettiPlot.name = jsonItem.optString("name");
        spaghettiPlot.type = jsonItem.optString("type");
        try {
            spaghettiPlot.issueTime = getBaronDateParse(jsonItem.optString("issuetime"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return spaghettiPlot;
    }

    @Nullable
    @Override
    public SpaghettiPlot parse(@NonNull JSONObject jsonData) {
        Preconditions.checkNotNull(jsonData, "jsonData cannot be null");
        return parseDataItem(jsonData);
    }

    @NonNull
    @Override
    public SpaghettiPlotArray parse(@NonNull JSONArray jsonArray) {
        Preconditions.checkNotNull(jsonArray, "jsonArray cannot be null");
        // Only the typed wrapper is added around the base class's list.
        APIList<SpaghettiPlot> list = super.parse(jsonArray);
        return new SpaghettiPlotArray(list);
    }

    // endregion
}
