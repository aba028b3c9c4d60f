/*
 * Relays the outcome of a widget data refresh. Each path first clears the model's refreshing flag
 * and redraws the widget: fresh weather on success, or placeholders, an error message and a pushed
 * update on failure. It then forwards the same result to the wrapped handler, so the caller hears
 * back only after the widget state is settled.
 */
package com.bradanor.mobilemet.views.weather;

import android.content.Context;

import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.utils.Logger;

class WeatherRefreshHandler implements CompletionHandler {

    final WeatherWidgetModel model;
    final Context context;
    final CompletionHandler completionHandler;

    WeatherRefreshHandler(WeatherWidgetModel model, Context context, CompletionHandler completionHandler) {
        this.model = model;
        this.context = context;
        this.completionHandler = completionHandler;
    }

    @Override
    public void onSuccess() {
        model.refreshing = false;

        Logger.eLog(WeatherWidgetModel.TAG, "Data refresh was successful for widget " + model.widgetID + ".", context);
        model.updateWeatherView(context);
        completionHandler.onSuccess();
    }

    @Override
    public void onFailure(Throwable e) {
        model.showPlaceholders();

        model.refreshing = false;

        // There was an error.
        String errMessage = "There was an error fetching weather data for this location. Please try again later.";
        model.showError(context, errMessage);
        model.notifyWidgetOfUpdate(context);

        // The original Throwable is passed on unchanged; the user sees only the fixed message.
        completionHandler.onFailure(e);
    }
}
