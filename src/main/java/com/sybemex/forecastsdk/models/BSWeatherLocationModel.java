/*
 * Ties a location to a weather model kept at the same coordinate, and coordinates refreshes of
 * that model's data for listeners. The read-only getters hand back whatever the weather model
 * currently holds, or null when it is absent. A refresh walks a list of weather types. For each
 * one it tells listeners an update is coming, asks the weather model to refresh that type, and on
 * the callback tells listeners the update happened and counts it. When every requested type has
 * reported back, it clears the refreshing flag and runs the optional completion handler. The
 * coordinate setters and the JSON update push any new position into the weather model so later
 * refreshes query the right place.
 */
package com.sybemex.forecastsdk.models;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.Astronomy.MoonPhase;
import com.bradanor.velocityweather.Core.Models.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Models.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.sybemex.forecastsdk.controllers.ApplicationContextManager;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location model whose weather data follows its coordinate; listeners get will/did events around
 * each refresh of a data type.
 */
public class BSWeatherLocationModel extends BSCoreLocationModel {
    /**
     * One constant per refreshable piece of weather data; each maps to one refresh call and one
     * pair of listener events in refreshWeatherData.
     */
    public enum BSWeatherType {
        DAILY_FORECAST,
        HOURLY_FORECAST,
        SUN_EVENTS,
        CURRENT_CONDITIONS,
        TODAYS_FORECAST,
        MOON_PHASE,
        ALERTS
    }

    /**
     * Registered listeners, kept free of duplicates by addWeatherListener; the notify methods
     * iterate a copy so listeners can add or remove themselves during a callback without
     * disturbing the loop.
     */
    private List<BSWeatherLocationModelListener> weatherListeners = new ArrayList<>();

    public BSWeatherLocationModel(
            LatLng coordinate,
            String city,
            String zip,
            String state,
            String country
    ) {
        super(coordinate, city, zip, state, country);
    }

    public BSWeatherLocationModel(JsonObject jsonObject, JsonDeserializationContext context) {
        super(jsonObject, context);
    }


    public BSWeatherLocationModel(BSLocationModel_v1 location) {
        super(location);
    }

    /**
     * City, state and country are left null; zip is always null on this path.
     */
    public BSWeatherLocationModel(double latitude, double longitude) {
        this(latitude, longitude, null, null, null );
    }

    public BSWeatherLocationModel(
            double latitude,
            double longitude,
            String city,
            String state,
            String country
    ) {
        // Delegates to the LatLng constructor, passing null for zip.
        this(new LatLng(latitude, longitude), city, null, state, country);
    }

    // ----------------------------------------------------------------------------
    // Internal properties
    // ----------------------------------------------------------------------------

    private boolean refreshingWeather = false;
    /**
     * Java runs field initializers after the superclass constructor returns, so getCoordinate()
     * here already reflects the coordinate each constructor handed to super. Any override reached
     * from the superclass constructor still sees weather as null, which the null guards in set and
     * setCoordinate tolerate.
     */
    private BSWeatherModel weather = new BSWeatherModel(getCoordinate());

    /**
     * Returns the weather model's current data, which stays as last loaded until a refresh
     * callback replaces it; null when there is no weather model.
     */
    public List<DailyForecast> getDailyForecasts() {
        if (weather != null) {
            return weather.getDailyForecasts();
        }
        return null;
    }

    public List<HourlyForecast> getHourlyForecasts() {
        if (weather != null) {
            return weather.getHourlyForecasts();
        }
        return null;
    }

    public SunEvents getSunEvents() {
        if (weather != null) {
            return weather.getSunEvents();
        }
        return null;
    }

    public Condition getCondition() {
        if (weather != null) {
            return weather.getCondition();
        }
        return null;
    }

    public MoonPhase getMoonPhase() {
        if (weather != null) {
            return weather.getMoonPhase();
        }
        return null;
    }

    public List<Alert> getAlerts() {
        if (weather != null) {
            return weather.getAlerts();
        }
        return null;
    }

    /**
     * Same null-guarded pass-through as the other getters, for the forecast covering today.
     */
    public DailyForecast getTodayForecast() {
        if (weather != null) {
            return weather.getTodayForecast();
        }
        return null;
    }

    // ----------------------------------------------------------------------------
    // Refresh
    // ----------------------------------------------------------------------------

    /**
     * Refreshes all weather data for this location.
     */
    public void refreshWeatherData(){
        // Refreshes all seven types without forcing and with no completion handler.
        this.refreshWeatherData(false, null);
    }

    /**
     * Refreshes all weather data for this location.
     * @param forceRefresh Whether or not the app should force refresh the data
     */
    public void refreshWeatherData(Boolean forceRefresh) {
        // forceRefresh is passed through as given to every per-type refresh call.
        this.refreshWeatherData(forceRefresh,null);
    }

    /**
     * Refreshes all weather data for this location.
     * @param forceRefresh Whether or not the app should force refresh the data
     * @param complete runs on completion
     */
    public void refreshWeatherData(Boolean forceRefresh, CompletionHandler complete) {
        // Lists every type in a fixed order. The will-update events fire synchronously in this
        // order, while the did-update order depends on when each callback returns. The handler
        // runs once all seven have reported.
        List<BSWeatherType> types = new ArrayList<>();
        types.add(BSWeatherType.DAILY_FORECAST);
        types.add(BSWeatherType.HOURLY_FORECAST);
        types.add(BSWeatherType.SUN_EVENTS);
        types.add(BSWeatherType.CURRENT_CONDITIONS);
        types.add(BSWeatherType.TODAYS_FORECAST);
        types.add(BSWeatherType.MOON_PHASE);
        types.add(BSWeatherType.ALERTS);
        this.refreshWeatherData(types, forceRefresh, complete);
    }

    /**
     * Calls the refresh.
     * @param forceRefresh Whether or not the app should force refresh the data
     * @param wt BSWeatherType to be refreshed, ie. HOURLY_FORECAST
     */
    public void refreshWeatherData(List<BSWeatherType> wt, Boolean forceRefresh) {
        // Same as the three-argument overload with no completion handler.
        refreshWeatherData(wt, forceRefresh, null);
    }

    /**
     *  Add listener for updates on weather data.
     */
    public void addWeatherListener(BSWeatherLocationModelListener weatherListener) {
        // Recreates the list if it is null, so adding works even after the list has been cleared
        // to null.
        if( weatherListeners == null ) { weatherListeners = new ArrayList<>(); }
        // Ignores a listener already present, so each listener gets each event once.
        if( weatherListeners.contains(weatherListener) == false ) {
            weatherListeners.add(weatherListener);
        }
    }

    /**
     * Remove listener for updates for this location.
     */
    public void removeWeatherListener(BSWeatherLocationModelListener weatherListener) {
        if( weatherListeners != null ) {
            // Removing a listener that was never added is a no-op, since List.remove just returns
            // false.
            weatherListeners.remove(weatherListener);
        }
    }

    /** Notify on update for daily forecast */
    private void notifyWillUpdateDailyForecast() {
        // Iterates a snapshot, so a listener that unregisters inside its callback doesn't trigger
        // a ConcurrentModificationException in this loop.
        ArrayList<BSWeatherLocationModelListener> listeners = new ArrayList<>(weatherListeners);
        for(BSWeatherLocationModelListener listener : listeners) {
            listener.willUpdateDailyForecast();
        }
    }

    /**Notify on update for hourly forecast*/
    private void notifyWillUpdateHourlyForecast() {
        ArrayList<BSWeatherLocationModelListener> listeners = new ArrayList<>(weatherListeners);
        for(BSWeatherLocationModelListener listener : listeners) {
            listener.willUpdateHourlyForecast();
        }
    }

    /**Notify on update for sun events*/
    private void notifyWillUpdateSunEvents() {
        ArrayList<BSWeatherLocationModelListener> listeners = new ArrayList<>(weatherListeners);
        for(BSWeatherLocationModelListener listener : listeners) {
            listener.willUpdateSunEvents();
        }
    }

    /**Notify on update for current conditions*/
    private void notifyWillUpdateCurrentConditions() {
        ArrayList<BSWeatherLocationModelListener> listeners = new ArrayList<>(weatherListeners);
        for(BSWeatherLocationModelListener listener : listeners) {
            listener.willUpdateCurrentConditions();
        }
    }

    /** Notify on update for today's forecast */
    private void notifyWillUpdateTodaysForecast() {
        ArrayList<BSWeatherLocationModelListener> listeners = new ArrayList<>(weatherListeners);
        for(BSWeatherLocationModelListener listener : listeners) {
            listener.willUpdateTodayForecast();
        }
    }

    /** Notify on update for moon phase */
    private void notifyWillUpdateMoonPhase() {
        ArrayList<BSWeatherLocationModelListener> listeners = new ArrayList<>(weatherListeners);
        for(BSWeatherLocationModelListener listener : listeners) {
            listener.willUpdateMoonPhases();
        }
    }

    /** Notify on update for alerts */
    private void notifyWillUpdateAlerts() {
        ArrayList<BSWeatherLocationModelListener> listeners = new ArrayList<>(weatherListeners);
        for(BSWeatherLocationModelListener listener : listeners) {
            listener.willUpdateAlerts();
        }
    }

    /**
     * Refresh the given weather types for this location
     * @param wt BSWeatherType
     * @param forceRefresh Whether or not the app should force refresh the data
     * @param complete will run on complete with successful call
     */
    public void refreshWeatherData(List<BSWeatherType> wt, Boolean forceRefresh, CompletionHandler complete) {
        Log.d("TAG", "refreshing weather data");
        // With invalid coordinates or an empty list, no request is made and the else branch below
        // reports success at once.
        if( hasValidCoordinates() && !wt.isEmpty()) {
            Logger.iLog("BSCombo!", "refreshing weather data lat: " + getLatitude() + " lon: " + getLongitude(),
                    ApplicationContextManager.getInstance().getAppContext());
            // Set before any request, and cleared only by the callback that brings this refresh's
            // count up to its total.
            refreshingWeather = true;
            // Each refresh counts its own requests, so the callbacks of an earlier refresh still
            // pending neither end this one early nor keep their own handler from running. The
            // counters are set before any request starts. Even a callback that fires
            // synchronously inside a refresh call then compares against the full total. Each list
            // entry, duplicates included, issues its own request and counts once toward the total.
            final int totalToComplete = wt.size();
            // A one-element array gives the anonymous callbacks a counter they can change while
            // the array reference itself stays effectively final, as Java requires for captured
            // locals.
            final int[] numComplete = {0};
            for (BSWeatherType t: wt) {
                switch (t) {
                    // Each case follows the same pattern: announce, start the request, then in the
                    // callback announce completion, count it, and finish once the count reaches
                    // the total.
                    case DAILY_FORECAST: {
                        notifyWillUpdateDailyForecast();
                        // Only the daily forecast refresh also takes the location's country and
                        // state.
                        weather.refreshDailyForecast(getCountry(), getState(), forceRefresh, new BSWeatherModel.RequestCallback() {
                            @Override
                            public void onComplete(Throwable throwable) {
                                // The throwable is never inspected, so a failed request still
                                // sends didUpdate, counts as done and can lead to onSuccess.
                                notifyDidUpdateDailyForecast();
                                numComplete[0]++;
                                // Example: wt = [HOURLY_FORECAST, ALERTS] gives total 2. The first
                                // callback lifts the count to 1 and nothing more happens. The
                                // second lifts it to 2, which clears the flag and runs onSuccess.
                                // Since each callback increments once, >= acts like == unless a
                                // callback fires more than once.
                                if (numComplete[0] >= totalToComplete) {
                                    refreshingWeather = false;
                                    if (complete != null) {
                                        complete.onSuccess();
                                    }
                                }
                            }
                        });
                        break;
                    }
                    case HOURLY_FORECAST: {
                        notifyWillUpdateHourlyForecast();
                        weather.refreshHourlyForecast(forceRefresh, new BSWeatherModel.RequestCallback() {
                            @Override
                            public void onComplete(Throwable throwable) {
                                notifyDidUpdateHourlyForecast();
                                numComplete[0]++;
                                if (numComplete[0] >= totalToComplete) {
                                    refreshingWeather = false;
                                    if (complete != null) {
                                        complete.onSuccess();
                                    }
                                }
                            }
                        });
                        break;
                    }
                    case SUN_EVENTS: {
                        notifyWillUpdateSunEvents();
                        weather.refreshSunPositions(forceRefresh, new BSWeatherModel.RequestCallback() {
                            @Override
                            public void onComplete(Throwable throwable) {
                                notifyDidUpdateSunEvents();
                                numComplete[0]++;
                                if (numComplete[0] >= totalToComplete) {
                                    refreshingWeather = false;
                                    if (complete != null) {
                                        complete.onSuccess();
                                    }
                                }
                            }
                        });
                        break;
                    }
                    case CURRENT_CONDITIONS: {
                        notifyWillUpdateCurrentConditions();
                        weather.refreshCurrentWeather(forceRefresh, new BSWeatherModel.RequestCallback() {
                            @Override
                            public void onComplete(Throwable throwable) {
                                // Unlike the other types, the did-update event fires only when a
                                // condition is present after the request. The request is still
                                // counted either way, so the handler isn't held back.
                                if (weather.getCondition() != null) {
                                    notifyDidUpdateCurrentConditions();
                                }
                                numComplete[0]++;
                                if (numComplete[0] >= totalToComplete) {
                                    refreshingWeather = false;
                                    if (complete != null) {
                                        complete.onSuccess();
                                    }
                                }
                            }
                        });
                        break;
                    }
                    case TODAYS_FORECAST: {
                        notifyWillUpdateTodaysForecast();
                        weather.refreshTodaysForecast(forceRefresh, new BSWeatherModel.RequestCallback() {
                            @Override
                            public void onComplete(Throwable throwable) {
                                notifyDidUpdateTodaysForecast();
                                numComplete[0]++;
                                if (numComplete[0] >= totalToComplete) {
                                    refreshingWeather = false;
                                    if (complete != null) {
                                        complete.onSuccess();
                                    }
                                }
                            }
                        });
                        break;
                    }
                    case MOON_PHASE: {
                        notifyWillUpdateMoonPhase();
                        weather.refreshMoonPhase(forceRefresh, new BSWeatherModel.RequestCallback() {
                            @Override
                            public void onComplete(Throwable throwable) {
                                notifyDidUpdateMoonPhase();
                                numComplete[0]++;
                                if (numComplete[0] >= totalToComplete) {
                                    refreshingWeather = false;
                                    if (complete != null) {
                                        complete.onSuccess();
                                    }
                                }
                            }
                        });
                        break;
                    }
                    case ALERTS: {
                        notifyWillUpdateAlerts();
                        weather.refreshAlerts(forceRefresh, new BSWeatherModel.RequestCallback() {
                            @Override
                            public void onComplete(Throwable throwable) {
                                notifyDidUpdateAlerts();
                                numComplete[0]++;
                                if (numComplete[0] >= totalToComplete) {
                                    refreshingWeather = false;
                                    if (complete != null) {
                                        complete.onSuccess();
                                    }
                                }
                            }
                        });
                        break;
                    }
                }
            }
        }
        else if (complete != null) { complete.onSuccess(); }
    }

    /** Notify on completion for daily forecast update requests */
    private void notifyDidUpdateDailyForecast() {
        ArrayList<BSWeatherLocationModelListener> listeners = new ArrayList<>(weatherListeners);
        for(BSWeatherLocationModelListener listener : listeners) {
            listener.didUpdateDailyForecast();
        }
    }

    /** Notify on completion for hourly forecast update requests */
    private void notifyDidUpdateHourlyForecast() {
        ArrayList<BSWeatherLocationModelListener> listeners = new ArrayList<>(weatherListeners);
        for(BSWeatherLocationModelListener listener : listeners) {
            listener.didUpdateHourlyForecast();
        }
    }

    /** Notify on completion for sun event update requests */
    private void notifyDidUpdateSunEvents() {
        ArrayList<BSWeatherLocationModelListener> listeners = new ArrayList<>(weatherListeners);
        for(BSWeatherLocationModelListener listener : listeners) {
            listener.didUpdateSunEvents();
        }
    }

    /** Notify on completion for current condition update requests */
    private void notifyDidUpdateCurrentConditions() {
        ArrayList<BSWeatherLocationModelListener> listeners = new ArrayList<>(weatherListeners);
        for(BSWeatherLocationModelListener listener : listeners) {
            listener.didUpdateCurrentConditions();
        }
    }

    /** Notify on completion for today's forecast update requests */
    private void notifyDidUpdateTodaysForecast() {
        ArrayList<BSWeatherLocationModelListener> listeners = new ArrayList<>(weatherListeners);
        for(BSWeatherLocationModelListener listener : listeners) {
            listener.didUpdateTodayForecast();
        }
    }

    /** Notify on completion for moon phase update requests */
    private void notifyDidUpdateMoonPhase() {
        ArrayList<BSWeatherLocationModelListener> listeners = new ArrayList<>(weatherListeners);
        for(BSWeatherLocationModelListener listener : listeners) {
            listener.didUpdateMoonPhases();
        }
    }

    /** Notify on completion for alert update requests */
    private void notifyDidUpdateAlerts() {
        ArrayList<BSWeatherLocationModelListener> listeners = new ArrayList<>(weatherListeners);
        for(BSWeatherLocationModelListener listener : listeners) {
            listener.didUpdateAlerts();
        }
    }

    /** Force refresh all weather elements for this location */
    public void forceRefreshData() {
        // Uses the application-wide context. If none is available, neither the superclass refresh
        // nor the weather refresh runs.
        Context context = ApplicationContextManager.getInstance().getAppContext();
        if( context != null ) { forceRefreshData(context); }
    }

    @Override
    public void forceRefreshData(@NonNull Context context) {
        // Superclass refresh first, then all seven weather types with forceRefresh true and no
        // completion handler.
        super.forceRefreshData(context);
        refreshWeatherData(true);
    }

    @Override
    public void set(Location userLocation) {
        // The superclass updates the location first. The weather model is then moved to the new
        // latitude and longitude, unless the location is null or no weather model exists yet.
        super.set(userLocation);

        if (weather != null && userLocation != null) {
            weather.setCoordinate(userLocation.getLatitude(), userLocation.getLongitude());
        }
    }

    /**Set coordinates for core location and weather models*/
    @Override
    public void setCoordinate(LatLng coordinate) {
        // Copies the new latitude and longitude into the weather model so later refreshes query
        // the same place as this location.
        super.setCoordinate(coordinate);
        if (weather != null) {
            weather.setCoordinate(coordinate.latitude, coordinate.longitude);
        }
    }

    @Override
    public void updateWithData(JSONObject object) {
        // The superclass applies the JSON first. This method only decides whether to re-sync the
        // weather model to the coordinate this object now reports.
        super.updateWithData(object);

        JSONArray coordinates = null;
        String locationValueStr;
        try {
            // location_value is read as a string holding JSON, not as a nested object, so it is
            // parsed a second time below.
            locationValueStr = object.getString("location_value");
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing or unreadable key is logged and leaves the string null, which skips the
            // rest. No JSONException escapes this method.
            locationValueStr = null;
        }
        if (locationValueStr != null) {
            JSONObject locationValue = null;
            try {
                // An unparseable string leaves locationValue null and the coordinate sync is
                // skipped.
                locationValue = new JSONObject(locationValueStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (locationValue != null) {
                try {
                    coordinates = locationValue.getJSONArray("coordinates");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only the presence of the coordinates array is checked; its contents are never
                // read. The weather model takes getLatitude and getLongitude as they stand after
                // the superclass update.
                if (coordinates != null) {
                    this.weather.setCoordinate(this.getLatitude(), this.getLongitude());
                }
            }
        }
    }
}
