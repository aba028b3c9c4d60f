/*
 * An abstract class rather than an interface, so a subclass overrides only the hooks it needs,
 * though it then cannot extend another class.
 */
package com.sybemex.forecastsdk.models;

/**
 * Hears a location's weather before and after each kind of it is refreshed. Every method does
 * nothing unless overridden.
 */
public abstract class BSWeatherLocationModelListener {
    /**
     * A hook left unoverridden is harmless, so callers can call every hook on any listener.
     */
    public void willUpdateDailyForecast() {
    }

    public void didUpdateDailyForecast() {
    }

    public void willUpdateHourlyForecast() {
    }

    public void didUpdateHourlyForecast() {
    }

    public void willUpdateSunEvents() {
    }

    public void didUpdateSunEvents() {
    }

    public void willUpdateCurrentConditions() {
    }

    public void didUpdateCurrentConditions() {
    }

    public void willUpdateTodayForecast() {
    }

    public void didUpdateTodayForecast() {
    }

    public void willUpdateMoonPhases() {
    }

    public void didUpdateMoonPhases() {
    }

    public void willUpdateAlerts() {
    }

    public void didUpdateAlerts() {
    }
}
