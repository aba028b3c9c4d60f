/*
 * Holds a coordinate and the latest result of seven independent point-product requests: daily,
 * hourly, sun events, current observation, today's forecast, moon phase and alerts. Each refresh
 * method starts one asynchronous request and passes a Completion whose store writes the field
 * before the callback runs. The only state shared between requests is country and state, which
 * refreshDailyForecast records for refreshTodaysForecast; until a daily refresh runs, today's
 * forecast is asked for with both null. Each request is built with the coordinate current when it
 * starts.
 */
package com.sybemex.forecastsdk.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Methods.APIPointProducts;
import com.bradanor.velocityweather.Core.Models.Astronomy.MoonPhase;
import com.bradanor.velocityweather.Core.Models.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecastArray;
import com.bradanor.velocityweather.Core.Models.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Models.Forecasts.HourlyForecastArray;
import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.bradanor.velocityweather.Core.Models.NWS.AlertArray;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The weather at one location, fetched from the data API's point products. Each refresh always
 * fetches (the force flag is not consulted), keeps what it got when the request succeeds, and
 * calls its callback once on the main thread. A failed refresh keeps the data it had, except for
 * alerts, which are emptied. The lists are empty until loaded, never null.
 */
public class BSWeatherModel {
    /** Days asked for by refreshDailyForecast, starting today. */
    private static final int FORECAST_DAYS = 7;
    /** Hours asked for by refreshHourlyForecast, starting with the current hour. */
    private static final int FORECAST_HOURS = 24;

    /**
     * Hears that a refresh is over: throwable is null on success, else the error that stopped it.
     */
    public interface RequestCallback {
        void onComplete(Throwable throwable);
    }

    /**
     * Replaced whole by setCoordinate; earlier data is kept, so until the next refreshes it
     * describes the old place.
     */
    private LatLng coordinate;

    /** The country and state of the last daily forecast, sent again for today's forecast. */
    @Nullable private String country;
    @Nullable private String state;

    /**
     * Swapped for a new list on each successful refresh rather than changed, so a list a caller
     * got earlier is not altered by this class.
     */
    @NonNull private List<DailyForecast> dailyForecasts = new ArrayList<>();
    @NonNull private List<HourlyForecast> hourlyForecasts = new ArrayList<>();
    @NonNull private List<Alert> alerts = new ArrayList<>();
    /**
     * Null until the first successful refresh of each.
     */
    @Nullable private DailyForecast todayForecast;
    @Nullable private SunEvents sunEvents;
    @Nullable private Condition condition;
    @Nullable private MoonPhase moonPhase;

    public BSWeatherModel(LatLng coordinate) {
        // Only stores the coordinate; nothing is fetched until a refresh method is called.
        this.coordinate = coordinate;
    }

    public void setCoordinate(double latitude, double longitude) {
        // LatLng clamps latitude to ±90 and wraps longitude into the -180 to 180 range.
        coordinate = new LatLng(latitude, longitude);
    }

    @NonNull
    public List<DailyForecast> getDailyForecasts() {
        return dailyForecasts;
    }

    @NonNull
    public List<HourlyForecast> getHourlyForecasts() {
        return hourlyForecasts;
    }

    @Nullable
    public SunEvents getSunEvents() {
        return sunEvents;
    }

    @Nullable
    public Condition getCondition() {
        return condition;
    }

    @Nullable
    public MoonPhase getMoonPhase() {
        return moonPhase;
    }

    @NonNull
    public List<Alert> getAlerts() {
        return alerts;
    }

    @Nullable
    public DailyForecast getTodayForecast() {
        return todayForecast;
    }

    /**
     * Fetches the daily forecast. A country of "US" also brings each part's worded description.
     */
    public void refreshDailyForecast(@Nullable String country, @Nullable String state, Boolean force, @NonNull RequestCallback callback) {
        // Recorded before the request starts, even if it later fails, so refreshTodaysForecast
        // uses these values from then on.
        this.country = country;
        this.state = state;
        // store replaces the whole list with the response.
        api().getDailyForecast(coordinate, FORECAST_DAYS, country, state)
                .executeAsync(new Completion<DailyForecastArray>(callback) {
                    @Override
                    void store(@NonNull DailyForecastArray response) {
                        dailyForecasts = response.asList();
                    }
                });
    }

    public void refreshHourlyForecast(Boolean force, @NonNull RequestCallback callback) {
        // Always asks for FORECAST_HOURS hours.
        api().getHourlyForecast(coordinate, FORECAST_HOURS)
                .executeAsync(new Completion<HourlyForecastArray>(callback) {
                    @Override
                    void store(@NonNull HourlyForecastArray response) {
                        hourlyForecasts = response.asList();
                    }
                });
    }

    /**
     * Fetches today's sun events.
     */
    public void refreshSunPositions(Boolean force, @NonNull RequestCallback callback) {
        api().getSunEvents(coordinate)
                .executeAsync(new Completion<SunEvents>(callback) {
                    @Override
                    void store(@NonNull SunEvents response) {
                        sunEvents = response;
                    }
                });
    }

    /**
     * Current conditions are the latest observation at the coordinate.
     */
    public void refreshCurrentWeather(Boolean force, @NonNull RequestCallback callback) {
        api().getObservation(coordinate)
                .executeAsync(new Completion<Condition>(callback) {
                    @Override
                    void store(@NonNull Condition response) {
                        condition = response;
                    }
                });
    }

    /**
     * Fetches a one-day forecast, with the country and state of the last daily forecast.
     */
    public void refreshTodaysForecast(Boolean force, @NonNull RequestCallback callback) {
        // A count of 1 asks for a single day.
        api().getDailyForecast(coordinate, 1, country, state)
                .executeAsync(new Completion<DailyForecastArray>(callback) {
                    @Override
                    void store(@NonNull DailyForecastArray response) {
                        // Takes the first day; any further entries in the response are ignored.
                        todayForecast = response.get(0);
                    }
                });
    }

    public void refreshMoonPhase(Boolean force, @NonNull RequestCallback callback) {
        api().getMoonPhase(coordinate)
                .executeAsync(new Completion<MoonPhase>(callback) {
                    @Override
                    void store(@NonNull MoonPhase response) {
                        moonPhase = response;
                    }
                });
    }

    /**
     * Fetches the alerts at the location. Any error, which includes there being no alerts,
     * empties the list.
     */
    public void refreshAlerts(Boolean force, @NonNull RequestCallback callback) {
        api().getAlerts(coordinate)
                .executeAsync(new Completion<AlertArray>(callback) {
                    @Override
                    void store(@NonNull AlertArray response) {
                        alerts = response.asList();
                    }

                    @Override
                    public void onError(@NonNull Error error) {
                        // Cleared before super.onError, so the callback that runs next already
                        // sees the empty list; a new list is assigned rather than clearing the old
                        // one.
                        alerts = new ArrayList<>();
                        super.onError(error);
                    }
                });
    }

    @NonNull
    private static APIPointProducts api() {
        return VelocityWeatherAPI.pointProducts();
    }

    /**
     * Stores a request's model and reports to the refresh's callback; being a UIThreadAPICallback,
     * it is called on the main thread.
     */
    private abstract static class Completion<T> extends UIThreadAPICallback<T> {
        /**
         * Each refresh builds its own Completion, so the callbacks of overlapping refreshes never
         * mix.
         */
        @NonNull private final RequestCallback callback;

        Completion(@NonNull RequestCallback callback) {
            this.callback = callback;
        }

        abstract void store(@NonNull T response);

        @Override
        public void onResponse(@NonNull T response) {
            // store runs first, so the callback already sees the new data through the getters.
            store(response);
            callback.onComplete(null);
        }

        @Override
        public void onError(@NonNull Error error) {
            // The error is passed on as the Throwable, and store is not called.
            callback.onComplete(error);
        }
    }
}
