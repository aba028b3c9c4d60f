/*
 * Requests the stations within the map bounds. draw then hands each station that has an
 * observation to the subclass's addSensorMarker, which builds the markers and must call
 * addMarkerModel for each one. That call stores a SensorModel as the marker's tag and, when info
 * windows are on, sets a title and a snippet built by describe.
 */
package com.bradanor.velocityweather.Map.Layers.Sensors;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Sensor;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.SensorArray;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Map.Layers.DataLayer;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * The weather stations in view, each drawn by the subclass from its last observation. With info
 * windows on, a station's markers name it and sum up that observation.
 */
public abstract class SensorsLayer extends DataLayer<SensorArray> {
    /**
     * Draws one station with addMarker, tying each marker to it with addMarkerModel.
     */
    protected abstract void addSensorMarker(Sensor sensor, Condition lastCondition);

    @NonNull
    @Override
    protected TextProductRequest<SensorArray> buildRequest(@NonNull LatLngBounds bounds) {
        // The bounds are the area in view, so each request covers only the stations there.
        return VelocityWeatherAPI.sensors().getSensors(bounds);
    }

    /**
     * Stations without an observation are left out.
     */
    @Override
    protected void draw(@NonNull SensorArray sensors) {
        for (Sensor sensor : sensors) {
            // Skipping these keeps lastCondition non-null for addSensorMarker, whose subclass code
            // reads it without checking.
            if (sensor.lastCondition != null) {
                addSensorMarker(sensor, sensor.lastCondition);
            }
        }
    }

    /**
     * Ties the marker to the station it shows, as the marker's tag; with info windows on, the
     * marker also gets the station's name and observation as its title and snippet.
     */
    protected void addMarkerModel(Marker marker, SensorModel model) {
        marker.setTag(model);
        if (useInfoWindow) {
            Sensor sensor = model.sensor;
            // With name "Main St" and identifier "KXYZ" the title is "Main St (KXYZ)"; with no
            // name it is just "KXYZ".
            marker.setTitle(sensor.name == null ? sensor.identifier : sensor.name + " (" + sensor.identifier + ")");
            marker.setSnippet(describe(model.condition));
        }
    }

    /**
     * Such as "Partly Cloudy, 72°F, wind 10 mph".
     */
    @NonNull
    private static String describe(@NonNull Condition condition) {
        // Only the parts that are present are joined with ", ", so when all three are missing the
        // snippet is an empty string.
        List<String> parts = new ArrayList<>();
        if (condition.weatherCodeText != null) {
            parts.add(condition.weatherCodeText);
        }
        if (condition.temperature != null) {
            parts.add(condition.temperature.getDescription(Units.Celsius, Units.Fahrenheit));
        }
        if (condition.windSpeed != null) {
            parts.add("wind " + condition.windSpeed.getDescription(Units.KilometerPerHour, Units.MilePerHour));
        }
        return TextUtils.join(", ", parts);
    }
}
