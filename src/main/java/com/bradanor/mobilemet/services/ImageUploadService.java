/*
 * Uploads one user image per queued intent to the UGC server and reports progress and outcome as
 * notifications. onHandleIntent runs the service in the foreground with an indeterminate progress
 * notification, then handleUpload builds the upload info from the intent extras, falling back to
 * the device location when no coordinates were given. doUploadTransaction posts the image as a
 * stream and redraws the same notification in 20 progress steps. LocationHolder is created in
 * onCreate and fed by a device-manager listener that is removed in onDestroy, so a waiting upload
 * can be woken as soon as a geocoded location arrives.
 */
package com.bradanor.mobilemet.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;

import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.intro.activities.LandingPageActivity;
import com.bradanor.webapi.BaronTextProducts;
import com.bradanor.webapi.BaronWebConnector;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManagerListener;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.utils.Logger;
import com.wsil.android.weather.R;

import java.io.FileInputStream;
import java.io.IOException;

public class ImageUploadService extends IntentService {

    /**
     * Created in onCreate and read by handleUpload; it lives as long as the service does, so later
     * intents can reuse a location already received.
     */
    LocationHolder locationHolder;
    private BaronWebConnector webConnector;
    private SybeMexApplication application;
    NotificationManager notificationManager = null;
    private BSDeviceManager deviceManager;
    Handler handler = new Handler();
    String channelId = "imageuploadchannelid";
    String channelName = "My Background Service";

    public ImageUploadService() {
        super("ImageUploadService");
    }

    /**
     * Runs on the IntentService worker thread, so blocking in awaitLocation does not stall the
     * main thread. Every path posts exactly one success or failure notification under id 102,
     * except for unchecked exceptions, which escape to onHandleIntent.
     */
    private void handleUpload(Intent intent, NotificationCompat.Builder builder) {
        Bundle extras = intent.getExtras();
        // The uri extra is required; a missing bundle or uri fails here before any notification
        // other than the progress one is posted.
        final Uri uri = (Uri)extras.get("uri");
        final String name = extras.getString("name");
        final String email = extras.getString("email");
        final String desc = extras.getString("desc");
        final String bucket = extras.getString("bucket");
        // getDouble returns 0.0 for a missing key, so absent coordinates and a real point at 0,0
        // look the same.
        final double latitude = extras.getDouble("latitude");
        final double longitude = extras.getDouble("longitude");


        final BaronTextProducts.UploadInfo info = new BaronTextProducts.UploadInfo();

        info.text = desc;
        info.author = new BaronTextProducts.UploadInfo.Author(name, email);

        try {
            // Both zero is read as no coordinates supplied, and the device location is used
            // instead.
            if (latitude == 0 && longitude == 0) {
                Location location = locationHolder.awaitLocation();
                if (location != null) {
                    // Coordinates are stored longitude first, then latitude, in both branches.
                    info.coordinates = new double[]{
                            location.getLongitude(),
                            location.getLatitude()
                    };
                } else {
                    // todo: notify the user that we cannot get the device location.
                    Logger.eLog("BaronWx:ImgUpload", "Cannot get device location", getApplicationContext());
                }
            } else {
                info.coordinates = new double[]{
                        longitude,
                        latitude
                };
            }

            // The upload still goes ahead without coordinates when no device location was found.
            doUploadTransaction(bucket, info, uri, builder);
            notifyUploadSucceeded();
        } catch (IOException e) {
            Logger.eLog("BaronWx:ImgUpload", "Failed to upload picture", e, getApplicationContext());
            notifyUploadFailed();
        } catch (InterruptedException e) {
            Logger.eLog("BaronWx:ImgUpload", "Interrupted during upload", e, getApplicationContext());
            notifyUploadFailed();
        }
    }

    /**
     * Works out the content type to send with the upload. content URIs ask the ContentResolver;
     * file URIs look up the lowercased extension, so "/a/Photo.JPG" gives "jpg" and then
     * "image/jpeg", falling back to "image/png" when there is no dot or no known type; any other
     * scheme is sent as "image/jpeg".
     */
    private String getMimeType(Uri uri) {
        String contentType;
        String scheme = uri.getScheme();

        if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            // The resolver can return null for an unknown content URI, and that null is passed on
            // as the content type.
            contentType = getContentResolver().getType(uri);
        } else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
            String filePathString = uri.getPath().toLowerCase();
            String extension = null;
            int lastDot = filePathString.lastIndexOf('.');
            if (lastDot != -1) {
                extension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filePathString.substring(lastDot + 1));
            }
            contentType = extension != null ? extension : "image/png";
        } else {
            contentType = "image/jpeg";
        }

        return contentType;
    }

    /**
     * Uses the same id 102 as the success notification, so whichever comes last replaces the
     * other.
     */
    private void notifyUploadFailed() {
        Intent resultIntent = new Intent(this, LandingPageActivity.class);
        // The string resource id goes into the intent, so LandingPageActivity can show the failure
        // as a popup when the notification is tapped.
        resultIntent.putExtra("requestedPopupMessage", R.string.uploadFailed);

        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Upload failed")
                .setChannelId(channelId)
                .setContentIntent(PendingIntent.getActivity(this, 0, resultIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT))
                .setAutoCancel(true)
                .setSmallIcon(android.R.drawable.ic_delete)
                .build();

        // The failure notification is posted on the channel registered in onHandleIntent.
        notificationManager.notify(102, notification);
    }

    /**
     * Tapping opens LandingPageActivity with no extras, unlike the failure path.
     */
    private void notifyUploadSucceeded() {
        Intent resultIntent = new Intent(this, LandingPageActivity.class);

        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.uploadSuccess))
                .setChannelId(channelId)
                .setContentIntent(PendingIntent.getActivity(this, 0, resultIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT))
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_cab_done_holo_dark)
                .build();

        notificationManager.notify(102, notification);
    }

    /**
     * Turns every failure into an IOException or rethrows the connector's own exception, so
     * handleUpload decides how to report it.
     */
    public void doUploadTransaction(final String bucket, final BaronTextProducts.UploadInfo info, final Uri uri, final NotificationCompat.Builder builder) throws IOException {
        AssetFileDescriptor afd = null;
        FileInputStream fis = null;

        try {
            // Opening read-only through the ContentResolver works for both content and file URIs.
            afd = getContentResolver().openAssetFileDescriptor(uri, "r");
            fis = afd.createInputStream();

            // The bucket is appended to the path unchanged, so a null bucket makes the path end in
            // "null".
            BaronWebConnector.Request request = new BaronWebConnector.Request("ugc/upload/" + bucket);
            request.setServer(BaronWebConnector.TargetServer.UGC);
            request.setParams(info);
            request.setContentType(getMimeType(uri));
            // The request gets its own stream from the descriptor, separate from fis.
            request.setStream(afd.createInputStream());
            request.setMethod(BaronWebConnector.Method.POST);
            // With failOnErrorCode an HTTP error status comes back as RequestFailedException,
            // which the catch below handles, instead of as a body to parse.
            request.setFailOnErrorCode(true);

            // The listener redraws notification 101, the foreground one, so progress replaces the
            // indeterminate bar shown at start.
            request.setProgressListener(new BaronWebConnector.ProgressListener() {
                int lastPercent = -1;

                @Override
                public void onFileUploadProgress(long totalBytesWritten, long totalBytesExpectedToWrite) {
                    // Scales progress to 0..20 so the notification redraws at most 21 times; for
                    // 512 of 1024 bytes, 20 * 512 / 1024 gives step 10 of 20.
                    int percent = (int)(20 * totalBytesWritten / totalBytesExpectedToWrite);
                    // Skips redraws while the step has not changed, since many progress callbacks
                    // fall inside one step.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        notificationManager.notify(101, builder.setProgress(20, percent, false).build());
                    }
                }
            });

            BaronTextProducts.UploadResult result = webConnector.fetchJson(request, BaronTextProducts.UploadResult.class);

            try {
                // Any missing level of the response chain is turned into an IOException below, so
                // a malformed reply counts as a failed upload.
                Logger.iLog("BaronWx:ImgUpload", "Upload complete: " + result.object.content.original.url, getApplicationContext());
            } catch(NullPointerException e) {
                throw new IOException("Invalid response from server");
            }
        } catch (BaronWebConnector.RequestFailedException e) {
            // An invalid access key also triggers a reset; either way handleUpload reports the
            // failure.
            if (e.invalidAccessKey()) {
                // The bad key is passed so the application can reset the key it belongs to.
                application.resetAccessKey(e.getAccessKey());
            }
            throw e;
        } finally {
            if (fis != null)
                fis.close();
        }
    }

    @Override
    public void onCreate() {
        // The application, device manager and web connector are fetched once here and shared by
        // every intent this instance handles.
        super.onCreate();
        application = SybeMexApplication.getInstance();
        deviceManager = BSDeviceManager.getInstance();
        webConnector = application.getBaronWebConnector();
        // Seeds the holder with whatever valid, user-enabled location exists now; it may be null
        // until the listener fires.
        locationHolder = new LocationHolder(deviceManager.getValidAndUserEnabledDeviceLocation());
        // getLocManagerListener caches its listener, so onDestroy removes the same instance that
        // is added here.
        deviceManager.addDeviceChangeListener(locationHolder.getLocManagerListener());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The same cached listener instance is removed, so the device manager no longer calls into
        // a destroyed service.
        deviceManager.removeDeviceChangeListener(locationHolder.getLocManagerListener());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The channel must exist before the foreground notification on that channel is posted on
        // Android O and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setDescription("Submit Content");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(getApplicationContext().getResources().getColor(R.color.ledColor));
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field is set here, not in onCreate, and the upload notifications and progress
        // updates rely on it being set before handleUpload runs.
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        //Builder to manage the notification content.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());

        // The same builder is passed down, so progress updates keep this title, text and icon and
        // change only the bar.
        Notification notification = builder
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Uploading image")
                .setChannelId(channelId)
                .setSmallIcon(android.R.drawable.ic_menu_upload)
                .setProgress(20, 0, true)
                .build();

        //Make this service run in the foreground, supplying the ongoing
        //notification to be shown to the user while in the foreground.
        startForeground(101, notification);

        // The finally block leaves the foreground state and removes notification 101 even when the
        // upload throws, leaving only the result notification under id 102.
        try {
            handleUpload(intent, builder);
        } finally {
            stopForeground(true);
        }
    }

    /**
     * Shared between the worker thread, which waits in awaitLocation, and the listener callback,
     * which stores a new location and wakes it.
     */
    private class LocationHolder {
        BSLocationModel location;

        /**
         * A null seed makes awaitLocation wait for the first geocoded location.
         */
        public LocationHolder(BSLocationModel location) {
            this.location = location;
        }

        // Waits up to about ten seconds for a location with usable accuracy.
        public synchronized Location awaitLocation() throws InterruptedException {
            // The loop gives up once less than one second remains, so the real wait is between
            // nine and ten seconds.
            long timeToStop = System.currentTimeMillis() + 10000;

            // Keeps waiting while there is no location or it reports an accuracy above 1000; a
            // location that reports no accuracy is accepted as it is.
            while (location == null || (location.hasAccuracy() && location.getAccuracy() > 1000)) {
                long timeRemaining = timeToStop - System.currentTimeMillis();

                if (timeRemaining < 1000)
                    break;

                // wait releases the holder's lock, which lets the listener enter its synchronized
                // block and call notifyAll.
                wait ((int)timeRemaining);
            }

            // May return null or a location still above the accuracy limit when time runs out;
            // BSLocationModel is returned as an android Location.
            return location;
        }

        private BSDeviceManagerListener listener;

        public BSDeviceManagerListener getLocManagerListener() {
            // Created lazily and kept, so repeated calls return one instance and registering and
            // removing it match.
            if (listener == null) {
                listener = new BSDeviceManagerListener() {
                    @Override
                    public void currentLocationGeocoded(BSDeviceLocationModel l, double d) {
                        // Null results are ignored, so a failed geocode neither clears a known
                        // location nor wakes the waiter.
                        if (l != null) {
                            location = l;

                            // notifyAll must be called while holding the holder's lock, the same
                            // monitor awaitLocation waits on.
                            synchronized (LocationHolder.this) {
                                LocationHolder.this.notifyAll();
                            }
                        }
                    }
                };
            }

            return listener;
        }
    }
}
