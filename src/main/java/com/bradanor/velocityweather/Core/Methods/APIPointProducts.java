/*
 * Builds every request tied to one coordinate. Each method starts from buildPointParameters, which
 * makes a fresh parameter set. It then adds its own options and pairs a path under reports/ with
 * the parser of its model. The class holds no fields, so nothing carries over between calls and
 * the methods can be called in any order.
 */
package com.bradanor.velocityweather.Core.Methods;

import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.Models.Astronomy.MoonPhase;
import com.bradanor.velocityweather.Core.Models.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecastArray;
import com.bradanor.velocityweather.Core.Models.Forecasts.HourlyForecastArray;
import com.bradanor.velocityweather.Core.Models.NWS.AlertArray;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Parsers.Astronomy.MoonPhaseParser;
import com.bradanor.velocityweather.Core.Parsers.Astronomy.SunEventsParser;
import com.bradanor.velocityweather.Core.Parsers.Forecasts.DailyForecastParser;
import com.bradanor.velocityweather.Core.Parsers.Forecasts.HourlyForecastParser;
import com.bradanor.velocityweather.Core.Parsers.NWS.AlertParser;
import com.bradanor.velocityweather.Core.Parsers.Observation.ConditionParser;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.google.android.gms.maps.model.LatLng;

/**
 * Builds requests for the products at a point: forecasts, the current observation, the sun and
 * the moon, and alerts. Each sends the point as the lat and lon query parameters.
 */
public class APIPointProducts extends APIBase {
    /**
     * The daily forecast of days days, starting today at the point. A country of "US" also gets
     * each part's worded description; a null or empty country or state is not sent.
     */
    public TextProductRequest<DailyForecastArray> getDailyForecast(
        @NonNull LatLng coordinate,
        @IntRange(from = 1) int days,
        @Nullable String country,
        @Nullable String state)
    {
        // Starts from lat and lon, then adds days; the other options follow only when present.
        final APIParameters parameters = buildPointParameters(coordinate);
        // @IntRange is a lint hint; nothing here rejects days below 1, which is sent as written.
        parameters.put("days", Integer.toString(days));
        // TextUtils.isEmpty is true for both null and "", so either one leaves the parameter out
        // rather than sending an empty value.
        if (!TextUtils.isEmpty(country)) {
            parameters.put("country", country);
        }
        if (!TextUtils.isEmpty(state)) {
            parameters.put("state", state);
        }

        return new TextProductRequest<>("reports/forecast/daily/point.json", parameters, new DailyForecastParser());
    }

    /**
     * The hourly forecast of hours hours, starting with the current hour.
     */
    public TextProductRequest<HourlyForecastArray> getHourlyForecast(@NonNull LatLng coordinate, @IntRange(from = 1) int hours) {
        final APIParameters parameters = buildPointParameters(coordinate);
        // Sent as the plain count, so 24 gives hours=24; like days, it is not checked here.
        parameters.put("hours", Integer.toString(hours));

        return new TextProductRequest<>("reports/forecast/hourly/point.json", parameters, new HourlyForecastParser());
    }

    /**
     * The current observation at the point, read by ConditionParser into one Condition rather than
     * a list.
     */
    public TextProductRequest<Condition> getObservation(@NonNull LatLng coordinate) {
        return new TextProductRequest<>("reports/observation/point.json", buildPointParameters(coordinate), new ConditionParser());
    }

    /**
     * Today's sun events at the point.
     */
    public TextProductRequest<SunEvents> getSunEvents(@NonNull LatLng coordinate) {
        // Only lat and lon are sent; the day is not a parameter.
        return new TextProductRequest<>("reports/astronomy/sun/point.json", buildPointParameters(coordinate), new SunEventsParser());
    }

    /**
     * The moon's phase at the point; the request sends only lat and lon, with no date.
     */
    public TextProductRequest<MoonPhase> getMoonPhase(@NonNull LatLng coordinate) {
        return new TextProductRequest<>("reports/astronomy/moon/point.json", buildPointParameters(coordinate), new MoonPhaseParser());
    }

    /**
     * The alerts in force at the point. With none, the request ends in an error, as an empty list
     * always does.
     */
    public TextProductRequest<AlertArray> getAlerts(@NonNull LatLng coordinate) {
        return new TextProductRequest<>("reports/alerts/point.json", buildPointParameters(coordinate), new AlertParser());
    }

    /**
     * Shared by every method here. A new set is made per call, so options one method adds never
     * reach another's request; (47.6, -122.3) gives lat "47.6" and lon "-122.3".
     */
    @NonNull
    private static APIParameters buildPointParameters(@NonNull LatLng coordinate) {
        final APIParameters parameters = new APIParameters();
        parameters.put("lat", Double.toString(coordinate.latitude));
        parameters.put("lon", Double.toString(coordinate.longitude));
        return parameters;
    }
}
