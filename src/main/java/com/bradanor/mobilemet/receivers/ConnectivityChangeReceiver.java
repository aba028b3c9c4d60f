/*
 * Turns connectivity broadcasts into a true or false callback on one static listener, which other
 * code sets. onReceive treats the device as connected exactly when ConnectivityManager reports an
 * active network, and does nothing when no listener is set. A separate helper can post a
 * notification that opens NoInternetActivity, passing the connectivity flag along as the
 * "hasInternet" extra.
 */
package com.bradanor.mobilemet.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.core.app.NotificationCompat;

import com.bradanor.mobilemet.views.NoInternetActivity;
import com.wsil.android.weather.R;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    //************************************************************************************************
    //Listener notified about network state changes
    //************************************************************************************************
    public static ConnectionChangeListener connectionReceiverListener;

    /**
     * Implementations are reached only through the static connectionReceiverListener field, so at
     * most one listener gets updates at a time and assigning a new one replaces the old.
     */
    public interface ConnectionChangeListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }

    //************************************************************************************************
    //function to show notification when no internet
    //************************************************************************************************
    public void Notification(Context context, boolean hasInternet)
    {
        // The flag travels as an extra so the opened activity can tell which connectivity state
        // produced the notification.
        Intent notificationIntent = new Intent(context, NoInternetActivity.class);
        notificationIntent.putExtra("hasInternet",hasInternet);
        // Request code 0 is fixed, so each call reuses the same pending intent and
        // FLAG_UPDATE_CURRENT overwrites its "hasInternet" extra with the latest value.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context);
        b.setSmallIcon(R.drawable.no_internet_icon)
                .setTicker("No Internet")
                .setContentTitle("Test")
                .setContentText("No Internet")
                .addAction(R.drawable.ic_launcher, "Action Button", pendingIntent)
                .setContentIntent(pendingIntent).setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 is fixed, so a second call replaces the notification already shown
        // instead of adding another.
        notificationManager.notify(0,b.build());
    }

    //************************************************************************************************
    //Broadcast receiver to determine network change state
    //************************************************************************************************
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any non-null active network counts as connected; null means the system reports no active
        // network at all.
        boolean isConnected = connectivityManager.getActiveNetworkInfo() != null;

        if (!isConnected)
        {
            // Broadcasts that arrive while no listener is assigned are dropped, not queued, so a
            // listener set later learns nothing until the next change.
            if(connectionReceiverListener!=null)
            {
                connectionReceiverListener.onNetworkConnectionChanged(false);
            }
        }
        else
        {
            if(connectionReceiverListener!=null)
            {
                connectionReceiverListener.onNetworkConnectionChanged(true);
            }
        }
    }
}
