/*
 * Listens to one location model for a view holder and redraws it for two kinds of update. Only the
 * did-callbacks for current conditions and the daily forecast act: each posts holder.update() to
 * the main Looper, so the redraw runs on the UI thread after the current message. Every other
 * callback is empty, so hourly, today, alert, moon and sun updates redraw nothing by themselves.
 */
package com.bradanor.mobilemet.modules.home.views;

import android.os.Handler;
import android.os.Looper;

import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;

// Refreshes the view holder on the main thread when current conditions or the daily forecast update.
class WeatherModelListener extends BSWeatherLocationModelListener {

    final WeatherConditionViewHolder holder;

    WeatherModelListener(WeatherConditionViewHolder holder) {

        this.holder = holder;
    }

    @Override
    public void willUpdateCurrentConditions() {
    }

    @Override
    public void didUpdateCurrentConditions() {

        // Each callback queues its own update. update() reads the holder's location when it runs,
        // so a holder rebound in the meantime draws its new location.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                holder.update();
            }
        });
    }

    @Override
    public void willUpdateDailyForecast() {
    }

    @Override
    public void didUpdateDailyForecast() {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                holder.update();
            }
        });
    }

    @Override
    public void willUpdateHourlyForecast() {
    }

    @Override
    public void didUpdateHourlyForecast() {
    }

    @Override
    public void willUpdateTodayForecast(){
    }

    @Override
    public void didUpdateTodayForecast(){
    }

    @Override
    public void didUpdateAlerts() {
    }

    @Override
    public void willUpdateAlerts() {
    }

    @Override
    public void willUpdateMoonPhases() {
    }

    @Override
    public void didUpdateMoonPhases() {
    }

    @Override
    public void willUpdateSunEvents() {
    }

    @Override
    public void didUpdateSunEvents() {
    }
}
