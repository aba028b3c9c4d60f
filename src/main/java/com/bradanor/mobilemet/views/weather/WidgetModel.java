/*
 * Base for a home-screen weather widget that keeps one location per widget ID in its own
 * SharedPreferences file, as a ';;'-joined record. The constructor reads that record back into
 * placeID, placeName, location and isCurrentLocation. setupForLocation writes the record at once,
 * then writes it again and asks the subclass to updateWeather once the location's timezone
 * arrives. An empty placeID marks a current-location widget whose coordinate follows the device
 * fix. updateIntents attaches PendingIntents to buttons on the shared RemoteViews, and
 * notifyWidgetOfUpdate pushes those views to AppWidgetManager.
 */
package com.bradanor.mobilemet.views.weather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.widget.RemoteViews;

import com.bradanor.mobilemet.activities.WidgetConfigActivity;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.intro.activities.LandingPageActivity;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSCoreLocationModel;
import com.sybemex.forecastsdk.models.BSCoreLocationModelListener;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.android.gms.maps.model.LatLng;
import com.wsil.android.weather.R;

import java.util.TimeZone;

public abstract class WidgetModel {
    protected static final String TAG = "BaronWx:Widget";

    /**
     * Every constructor path builds this, so it is never null after construction; changes to it
     * appear only once notifyWidgetOfUpdate runs.
     */
    protected RemoteViews remoteViews;

    protected int widgetID = -1;
    /**
     * True when placeID is null or empty; set from the stored record or by setupForLocation.
     */
    protected boolean isCurrentLocation = false;
    protected String placeID;
    protected String placeName;
    /**
     * Null when no valid record was stored or parsing failed; it is set together with
     * isCurrentLocation, so a current-location widget always has one.
     */
    protected BSWeatherLocationModel location;

    WidgetModel(Context context, int appWidgetId) {
        widgetID = appWidgetId;

        Double lat = 0d, lng = 0d;

        String stateCityCode;

        // Each widget has its own preference file; a missing 'values' key yields the empty
        // default, leaving location null.
        SharedPreferences p = context.getSharedPreferences("WeatherWidget_" + widgetID, Context.MODE_PRIVATE);
        if (p != null) {
            String values = p.getString("values", "");
            if (values.length() > 0) {
                // Example: 'abc;;30.5;;-90.1;;Home;;America/Chicago' splits into five parts, while
                // a current-location record ';;30.5;;-90.1;;Home' keeps its leading empty part,
                // giving four parts with an empty state-city code.
                String[] comps = values.split(";;");
                // Four parts means no timezone was saved; any other count is logged as an error
                // and the widget keeps no location.
                if ((comps.length >= 4) && (comps.length <= 5)) {
                    String timezoneString = null;
                    try {
                        Logger.eLog(TAG, "Loaded - " + values, context);
                        stateCityCode = comps[0];
                        lat = Double.valueOf(comps[1]);
                        lng = Double.valueOf(comps[2]);
                        Logger.eLog(TAG, "Values are - " + lat + "," + lng, context);
                        placeName = comps[3];

                        if (comps.length == 5) {
                            timezoneString = comps[4];
                        }
                    } catch (Exception ex) {
                        Logger.eLog(TAG, "Loading location - ERROR", context);
                        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
                        return; // we got nuttin'
                    }
                    BSWeatherLocationModel cachedLocation = new BSWeatherLocationModel(lat, lng, null, null, timezoneString);
                    // For a current-location widget the saved coordinate is only a fallback, and a
                    // valid, user-enabled device fix can replace it.
                    if ((stateCityCode == null) || (stateCityCode.length() == 0)) {
                        // this is a current location.  Update coordinates to current location.
                        Location gpsLoc = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
                        if (gpsLoc != null) {
                            Double gpsLat = gpsLoc.getLatitude();
                            Double gpsLon = gpsLoc.getLongitude();
                            if ((gpsLat != cachedLocation.getLatitude()) || (gpsLon != cachedLocation.getLongitude())) {
                                LatLng latLng = new LatLng(gpsLat, gpsLon);
                                cachedLocation.setCoordinate(latLng);
                            }
                        }
                    }
                    cachedLocation.setActualName(placeName);

                    location = cachedLocation;
                    placeID = stateCityCode;

                    // Uses the same emptiness test as setupForLocation, so a reloaded widget keeps
                    // its kind.
                    isCurrentLocation = (stateCityCode == null) || (stateCityCode.isEmpty());
                    Logger.eLog(TAG, "Location Loaded for widgetID " + widgetID, context);
                } else {
                    Logger.eLog(TAG, "Loading location - ERROR", context);
                }
            }
        }

        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
    }

    /**
     * Opens WidgetConfigActivity in update mode for this widget, passing the current placeID,
     * which is null when no record was loaded.
     */
    protected PendingIntent getPendingConfigIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(context, WidgetConfigActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("isUpdate", true);
        intent.putExtra("updatePlaceID", placeID);
        intent.putExtra("widgetID", appWidgetId);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // the intent's own URI as data makes each widget's intent distinct
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        // The data URI encodes the extras, so a changed placeID gives a new PendingIntent even
        // though the request code and flags are both 0.
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    /**
     * Opens LandingPageActivity on the STD_MAP tab; coordinates and the current-location flag are
     * added only when a location is loaded.
     */
    protected PendingIntent getPendingRadarIndent(Context context, int appWidgetId) {
        Intent intent = new Intent(context, LandingPageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("tab", TabController.TabType.STD_MAP.toString());
        intent.putExtra("launchedFromWidget", true);

        if (location != null) {
            intent.putExtra("widgetLocationLatitude", location.getLatitude());
            intent.putExtra("widgetLocationLongitude", location.getLongitude());
            intent.putExtra("widgetIsCurrentLocation", isCurrentLocation);
        }

        // the intent's own URI as data makes each widget's intent distinct
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        // FLAG_UPDATE_CURRENT replaces extras on a matching PendingIntent, while the extras-based
        // data URI keeps each widget's intent separate.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Broadcast back to WeatherWidget carrying the action string and widget ID; updateIntents uses
     * it for the refresh button.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action, int appWidgetId) {
        Intent intent = new Intent(context, WeatherWidget.class);
        intent.setAction(action);
        intent.putExtra("widgetID", appWidgetId);

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Only checks that the 'values' key exists, so it can be true even when the constructor failed
     * to parse the record.
     */
    public boolean hasLocation(Context context) {
        SharedPreferences p = context.getSharedPreferences("WeatherWidget_" + widgetID, Context.MODE_PRIVATE);
        return (p != null) && p.contains("values");
    }

    /**
     * setupForLocation calls this from the timezone callback with a handler that ignores the
     * result.
     */
    public abstract void updateWeather(Context context, final CompletionHandler completionHandler);

    /**
     * Pushes the whole RemoteViews for this widget ID; call it after every change to the views.
     */
    protected void notifyWidgetOfUpdate(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(widgetID, remoteViews);
    }

    /**
     * A null location leaves the stored record untouched.
     */
    protected void saveLocationForWidgetID(Context context, int appWidgetId, BSWeatherLocationModel location) {
        if (location == null) {
            return;
        }
        // Writes the format the constructor reads: placeID (empty for current location), latitude,
        // longitude, name and, only when known, the timezone ID, e.g. ';;30.5;;-90.1;;Home'
        // without a timezone.
        String valueString;
        TimeZone t = location.getTimezone();
        if (t != null) {
            valueString = (placeID == null ? "" : placeID) + ";;" + location.getLatitude() + ";;" + location.getLongitude() + ";;" + placeName + ";;" + location.getTimezone().getID();
        } else {
            valueString = (placeID == null ? "" : placeID) + ";;" + location.getLatitude() + ";;" + location.getLongitude() + ";;" + placeName;
        }
        SharedPreferences p = context.getSharedPreferences("WeatherWidget_" + appWidgetId, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.putString("values", valueString);
        e.apply();
    }

    /**
     * A null or empty forecastKey selects current-location mode, which starts GPS updates and lets
     * a device fix, if any, override lat and lon.
     */
    public void setupForLocation(String forecastKey, double lat, double lon, String name, final Context context, final CompletionHandler configCompletionHandler) {
        Logger.eLog(TAG, "Setting Location for " + lat + "," + lon + " for widget ID " + widgetID, context);

        placeID = forecastKey;
        placeName = name;

        isCurrentLocation = placeID == null || placeID.isEmpty();
        location = new BSWeatherLocationModel(lat, lon);

        com.google.android.gms.maps.model.LatLng coordinate = new com.google.android.gms.maps.model.LatLng(lat, lon);
        if (isCurrentLocation) {
            // current location requested
            // make sure the current location is running
            GPSManager.getInstance().startRequestedLocationUpdates(true);

            // get the current location and set the coordinate
            BSCoreLocationModel model = BSDeviceManager.getInstance().getDeviceLocation(true, false, false);
            if (model != null) {
                coordinate = model.getCoordinate();
            }
        }

        location.setCoordinate(coordinate);
        location.setActualName(placeName);

        final BSWeatherLocationModel weatherLocation = location;
        // Only the timezone callback acts: it saves the record again, now able to include the
        // timezone ID, and starts a weather fetch whose result is ignored.
        weatherLocation.addCoreLocationListener(new BSCoreLocationModelListener() {
            @Override
            public void locationChanged() {

            }

            @Override
            public void locationNameChanged() {

            }

            @Override
            public void didUpdateTimezone() {
                saveLocationForWidgetID(context, widgetID, weatherLocation);

                updateWeather(context, new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        // nothing to do
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // nothing to do
                    }
                });
            }
        });

        // This first save can happen before any timezone is known, so the record may have only
        // four parts until didUpdateTimezone saves again.
        saveLocationForWidgetID(context, widgetID, weatherLocation);

        // Success is reported right after the save, before any weather data has been fetched.
        configCompletionHandler.onSuccess();
        Logger.eLog(TAG, "Created and saved new location for widget ID " + widgetID, context);
    }

    /**
     * Attaches the refresh, config and map actions to the widget's buttons, then pushes the views
     * so the new intents take effect.
     */
    public void updateIntents(Context context, AppWidgetManager appWidgetManager) {
        Logger.eLog(TAG, "Updating intents for widget ID " + widgetID, context);

        remoteViews.setOnClickPendingIntent(R.id.refresh_button, getPendingSelfIntent(context, "weatherWidgetRefreshButtonClick", widgetID));
        remoteViews.setOnClickPendingIntent(R.id.config_button, getPendingConfigIntent(context, widgetID));
        remoteViews.setOnClickPendingIntent(R.id.map_button, getPendingRadarIndent(context, widgetID));

        notifyWidgetOfUpdate(context);
    }

    /**
     * Only current-location widgets move, and location is non-null then because isCurrentLocation
     * is only set together with it; without a valid, user-enabled fix the old coordinate stays.
     */
    protected void updateLocationIfDevice() {
        if (isCurrentLocation) {
            BSCoreLocationModel deviceLocation = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();

            if (deviceLocation != null) {
                LatLng latLng = deviceLocation.getCoordinate();
                location.setCoordinate(latLng);
            }
        }
    }
}
