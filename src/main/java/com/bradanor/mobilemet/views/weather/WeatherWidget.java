/*
 * Keeps the home-screen weather widgets of this provider in sync with system widget callbacks and
 * the app's own broadcasts. Add and update location broadcasts carry a widget id, place id,
 * coordinates and name; a WeatherWidgetModel is built for that id, the location is set up, and
 * weather is fetched only from the setup's success callback. Timer broadcasts, refresh clicks and
 * onUpdate all refill pendingWidgetIds and start updateNextWidget, which refreshes one widget at a
 * time and moves on from each model's completion callback. onUpdate calls
 * WidgetUpdateTimer.setAlarm, and onDeleted clears each deleted widget's preferences and calls
 * cancelAlarm once no widgets remain.
 */
package com.bradanor.mobilemet.views.weather;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.WidgetUpdateTimer;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.utils.Logger;
import com.wsil.android.weather.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WeatherWidget extends AppWidgetProvider
{

    /**
     * Compared with the intent action in onReceive; the map and config actions only log.
     */
    public static final String REFRESH_CLICKED = "weatherWidgetRefreshButtonClick";
    public static final String MAP_CLICKED = "weatherWidgetMapButtonClick";
    public static final String CONFIG_CLICKED = "weatherWidgetConfigButtonClick";
    /**
     * Static, so every provider instance in the process shares it; null means no update has been
     * recorded, and shouldUpdateIfScreenIsOff then returns true.
     */
    public static Date timeSinceLastUpdate = null;


    public static Date getTimeSinceLastUpdate() {
        return timeSinceLastUpdate;
    }

    public static void setTimeSinceLastUpdate(Date date) {
        timeSinceLastUpdate = date;
    }

    /**
     * Ids still waiting for a refresh in this instance; each entry point clears it before
     * refilling, so a new pass drops ids left over from an earlier pass.
     */
    private List<Integer> pendingWidgetIds = new ArrayList<>();

    public static boolean shouldUpdateIfScreenIsOff() {
        // only update once 20 minutes have passed since the last update,
        // so the widget does not request data too often.
        boolean shouldUpdate = true;
        //calculate the time between when we last updated
        if (WeatherWidget.getTimeSinceLastUpdate() == null) { return shouldUpdate; }
        Date now = new Date();
        Date then = WeatherWidget.getTimeSinceLastUpdate();
        // Integer division truncates to whole seconds, e.g. 1199.9 seconds since the last update
        // gives 1199; a last update in the future gives a negative value, which also counts as too
        // soon.
        int differenceBetweenUpdateAndNow = (int)((now.getTime() - then.getTime()) / (1000));
        //if the difference is less than 20 minutes, dont update
        int minimumSecondsBetweenUpdates = 1200;
        // Exactly 1200 seconds (20 minutes) is enough, so that case returns true.
        if (differenceBetweenUpdateAndNow < minimumSecondsBetweenUpdates) {
            shouldUpdate = false;
        }
        return shouldUpdate;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        super.onDeleted(context, appWidgetIds);

        Logger.iLog("BaronWx:Widget", "WeatherWidget " + "onDeleted", context);

        for( int widgetID : appWidgetIds )
        {
            // Each widget has its own preferences file named from the prefix and its id; apply
            // writes the cleared state asynchronously.
            SharedPreferences dataStore = context.getSharedPreferences("WeatherWidget_" + widgetID, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = dataStore.edit();
            editor.clear();
            editor.apply();

        }

        ComponentName thisWidget = new ComponentName(context, WeatherWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Read after the deletion, so an empty array means the last widget of this provider is
        // gone.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        if( allWidgetIds.length == 0 )
        {
            WidgetUpdateTimer.cancelAlarm(context);
        }
    }

    @Override
    public void onDisabled(Context context)
    {
        super.onDisabled(context);

        Logger.iLog("BaronWx:Widget", "WeatherWidget " + "onDisabled", context);

    }

    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);

        Logger.iLog("BaronWx:Widget", "WeatherWidget " + "onEnabled", context);

        SybeMexApplication.getInstance();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // AppWidgetProvider's onReceive routes the standard widget broadcasts to onUpdate,
        // onDeleted, onEnabled and onDisabled, so those actions are already handled before the
        // chain below.
        super.onReceive(context, intent);

        String action = intent.getAction();

        Logger.dLog("BaronWx:Widget", "WeatherWidget " + "onReceive() " + intent.getAction(), context);

        // compareTo returning 0 is an exact, case-sensitive match.
        if (action.compareTo("WeatherWidgetAddLocation") == 0)
        {
            Logger.dLog("BaronWx:Widget", "Location Added" + ", onReceive() " + intent.getAction(), context);

            // -1 when the extra is absent; the coordinate extras default to 0.
            int widgetID = intent.getIntExtra("widgetID", -1);

            String placeID = intent.getStringExtra("placeID");

            Double lat = intent.getDoubleExtra("lat", 0);
            Double lon = intent.getDoubleExtra("lon", 0);
            String name = intent.getStringExtra("name");

            WeatherWidgetModel widgetModel = new WeatherWidgetModel(context, widgetID);
            // Weather is fetched only after the location setup reports success, and the result of
            // that fetch is ignored here.
            widgetModel.setupForLocation(placeID, lat, lon, name, context, new WeatherWidgetModel.addOrUpdateLocationHandler() {
                @Override
                public void onSuccess() {
                    widgetModel.updateWeather(context, new CompletionHandler() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                        }
                    });
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Logger.eLog("BaronWx:Widget", "Error Adding location, onReceive() " + intent.getAction(), context);
                }
            });

            // Runs as soon as setupForLocation returns, whether or not its handler has fired yet.
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
            // Replaces this widget's views with a fresh copy of the widget layout before
            // updateIntents is called on the model.
            appWidgetManager.updateAppWidget(widgetID, new RemoteViews(context.getPackageName(), R.layout.widget));
            widgetModel.updateIntents(context, appWidgetManager);


        }
        else if(action.compareTo("WeatherWidgetUpdateLocation") == 0)
        {
            Logger.dLog("BaronWx:Widget", "Location Updated" + ", onReceive() " + intent.getAction(), context);

            int widgetID = intent.getIntExtra("widgetID", -1);

            String placeID = intent.getStringExtra("placeID");

            Double lat = intent.getDoubleExtra("lat", 0);
            Double lon = intent.getDoubleExtra("lon", 0);
            String name = intent.getStringExtra("name");

            WeatherWidgetModel widgetModel = new WeatherWidgetModel(context, widgetID);
            widgetModel.setupForLocation(placeID, lat, lon, name, context, new WeatherWidgetModel.addOrUpdateLocationHandler() {
                @Override
                public void onSuccess() {
                    widgetModel.updateWeather(context, new CompletionHandler() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                        }
                    });
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Logger.eLog("BaronWx:Widget", "Error updating location, onReceive() " + intent.getAction(), context);

                }
            });

            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
            appWidgetManager.updateAppWidget(widgetID, new RemoteViews(context.getPackageName(), R.layout.widget));

            widgetModel.updateIntents(context, appWidgetManager);

        }
        else if(action.compareTo("WeatherWidgetUpdateForTimer") == 0)
        {
            ComponentName thisWidget = new ComponentName(context, WeatherWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            Logger.eLog("BaronWx:Widget", "WeatherWidgetUpdateForTimer allWidgetIds size: " + allWidgetIds.length, context);

            // Queues every id currently bound to this provider, not just one widget.
            this.pendingWidgetIds.clear();
            for( int widgetID : allWidgetIds )
            {
                Logger.eLog("BaronWx:Widget", "Timer Refresh for " + widgetID, context);
                this.pendingWidgetIds.add(widgetID);
            }

            this.updateNextWidget(context, appWidgetManager);
        }
        else if (REFRESH_CLICKED.equals(intent.getAction()))
        {
            Logger.eLog("BaronWx:Widget", "Refresh Clicked", context);

            ComponentName thisWidget = new ComponentName(context, WeatherWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            // Same queueing as the timer branch, so a refresh click updates all widgets.
            this.pendingWidgetIds.clear();
            for( int widgetID : allWidgetIds )
            {
                Logger.eLog("BaronWx:Widget", "Timer Refresh for " + widgetID, context);
                this.pendingWidgetIds.add(widgetID);
            }

            this.updateNextWidget(context, appWidgetManager);
        }
        else if( MAP_CLICKED.equals(intent.getAction()) )
        {
            Logger.eLog("BaronWx:Widget", "Map Clicked", context);
        }
        else if( CONFIG_CLICKED.equals(intent.getAction()) )
        {
            Logger.eLog("BaronWx:Widget", "Config Clicked", context);
        }
        else if( intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) )
        {
        }
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        Logger.dLog("BaronWx:Widget", "WeatherWidget onUpdate", context);

        // Only the ids the system passed in are queued here.
        this.pendingWidgetIds.clear();
        for( int widgetID : appWidgetIds)
        {
            this.pendingWidgetIds.add(widgetID);
        }

        this.updateNextWidget(context, appWidgetManager);

        // setAlarm is called on every onUpdate, not only on the first.
        WidgetUpdateTimer.setAlarm(context);
    }

    // Updates the pending widgets one after another, starting the next once the current one finishes
    private void updateNextWidget(final Context context, AppWidgetManager appWidgetManager)
    {

        // Ends the chain; reached again after the last widget's callback.
        if( pendingWidgetIds.size() == 0 )
        {
            return;
        }

        // Taken from the head, so widgets update in the order they were queued.
        int widgetID = this.pendingWidgetIds.remove(0);

        final AppWidgetManager mAppWidgetManager = appWidgetManager;
        final WeatherWidgetModel model = new WeatherWidgetModel(context, widgetID);
        model.updateWeather(context, new CompletionHandler() {
            @Override
            public void onSuccess() {
                // Success and failure both advance, so one failing widget does not stop the
                // others; the chain moves only through these callbacks.
                updateNextWidget(context, mAppWidgetManager);
            }

            @Override
            public void onFailure(Throwable throwable) {
                updateNextWidget(context, mAppWidgetManager);
            }
        });
        // Called right after updateWeather returns, before its handler has necessarily run.
        model.updateIntents(context, mAppWidgetManager);

    }



    public void dispose() {
    }
}
