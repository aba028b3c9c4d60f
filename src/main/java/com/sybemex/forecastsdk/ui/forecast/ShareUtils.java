/*
 * Builds a plain-text send intent and opens the system chooser so the user picks the app that
 * receives it. The subject names the location by its actual name, and the body is the forecast
 * text the location model generates.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.app.Activity;
import android.content.Intent;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.models.BSLocationModel;

/**
 * Shares a location's forecast text with the app the user picks.
 */
public final class ShareUtils {
    private ShareUtils() {
    }

    /**
     * Offers today's forecast for the location, as BSLocationModel.generateEmailForecast words
     * it, to the apps that take plain text.
     */
    public static void shareForecast(Activity activity, BSLocationModel location) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.sdk_forecast_share_subject, location.getActualName()));
        send.putExtra(Intent.EXTRA_TEXT, location.generateEmailForecast());
        // The chooser wrapper asks every time, even when the user has set a default app for
        // plain-text sharing.
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.sdk_forecast_share_title)));
    }
}
