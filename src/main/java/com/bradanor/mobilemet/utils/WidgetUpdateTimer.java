package com.bradanor.mobilemet.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.bradanor.mobilemet.views.weather.WeatherWidget;

/**
 * Sends WeatherWidget its timed refresh broadcast every half hour while widgets are placed. The
 * alarm does not wake the device: one that falls due while it sleeps is sent when it wakes.
 */
public class WidgetUpdateTimer {
    /** The action WeatherWidget refreshes every widget on. */
    private static final String ACTION_TIMER = "WeatherWidgetUpdateForTimer";
    private static final long INTERVAL = AlarmManager.INTERVAL_HALF_HOUR;

    /** Sets the repeating alarm, in place of the one already set. */
    public static void setAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + INTERVAL,
                INTERVAL, pendingIntent(context));
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent(context));
    }

    private static PendingIntent pendingIntent(Context context) {
        Intent intent = new Intent(context, WeatherWidget.class).setAction(ACTION_TIMER);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
