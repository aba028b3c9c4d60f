/*
 * Stand-in for Google Play services' availability check (its host, the Google Play services app,
 * is not on this machine). The services this project uses are stand-ins too, so they are always
 * available. Only the members this project calls.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS in this stub, whatever the device, unlike Google Play services, which
        // reports the real state of the installed services.
        return ConnectionResult.SUCCESS;
    }

    /** A dialog that names the status. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (" + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /** Opens the app's system settings, where services can be looked at. */
    public static PendingIntent getErrorPendingIntent(int errorCode, Context context, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(android.net.Uri.fromParts("package", context.getPackageName(), null));
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
