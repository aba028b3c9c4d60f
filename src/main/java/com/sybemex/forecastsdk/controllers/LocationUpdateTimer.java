/*
 * Schedules an inexact repeating alarm that broadcasts back to this receiver, which on each
 * delivery asks GPSManager for the last location. setAlarm and isAlarmSet build the same
 * PendingIntent, so isAlarmSet sees the one setAlarm registered, and calling setAlarm again
 * replaces the alarm rather than adding a second.
 */
package com.sybemex.forecastsdk.controllers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Asks GPSManager for the device's last location every quarter hour, so the device location
 * keeps up while the app is in the background.
 */
public class LocationUpdateTimer extends BroadcastReceiver {
    private static final long INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    @Override
    public void onReceive(Context context, Intent intent) {
        GPSManager.getInstance().getLastLocation();
    }

    public static boolean isAlarmSet(Context context) {
        // FLAG_NO_CREATE returns null instead of creating the PendingIntent when no matching one
        // exists, so a non-null result means one was made earlier.
        return pendingIntent(context, PendingIntent.FLAG_NO_CREATE) != null;
    }

    public static void setAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and does not wake the device, so a delivery due during
        // sleep waits until it wakes; the first run comes one interval after this call.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, INTERVAL, INTERVAL,
                pendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private static PendingIntent pendingIntent(Context context, int flags) {
        // Request code 0 and an explicit Intent to this class make every call resolve to the same
        // PendingIntent.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, LocationUpdateTimer.class), flags);
    }
}
