/*
 * Turns a data-only push message into a local notification that deep-links into a chosen tab of
 * LandingPageActivity. onMessageReceived reads the payload fields, makes sure the device and
 * favourite-location managers are loaded, then runs a completion handler either at once or after
 * the favourites finish loading. That handler maps the location uuids in the payload to device or
 * saved locations, hands their coordinates to BaronForecast as alert locations, flags the
 * application as started from a push, and posts the notification. onNewToken forwards each new
 * messaging token to BaronForecast.
 */
package com.bradanor.mobilemet.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.intro.activities.LandingPageActivity;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BaseLocationModel;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wsil.android.weather.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BSFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Channel id and name shared by the channel created on Android O and later and by the builder
     * on every version.
     */
    String channelId = "channel-baron";
    String channelName = "Channel Baron";

    /**
     * Reads the label resource id from the application info, so the notification title follows the
     * app's localized label.
     */
    public static String getApplicationName(Context context) {
        int stringId = context.getApplicationInfo().labelRes;
        return context.getString(stringId);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
            super.onMessageReceived(remoteMessage);

            // Every field but dataURL falls back to a placeholder when absent; message and
            // locations fall back to an empty string, and a missing dataURL stays null.
            String message=remoteMessage.getData()!=null && remoteMessage.getData().get("message")!=null?remoteMessage.getData().get("message").toString():"";
            // A missing type becomes "Type Not Present", which matches no case below and so lands
            // in the default branch, opening the map tab.
            final String type=remoteMessage.getData()!=null && remoteMessage.getData().get("type")!=null?remoteMessage.getData().get("type").toString():"Type Not Present";
            final String dataID=remoteMessage.getData()!=null && remoteMessage.getData().get("dataID")!=null?remoteMessage.getData().get("dataID").toString():"Data ID Not Present";
            // The dataURL extra is put into the intent even when it is null, so the receiving
            // screen must allow for a null value.
            final String dataURL=remoteMessage.getData()!=null && remoteMessage.getData().get("dataURL")!=null?remoteMessage.getData().get("dataURL").toString():null;
            // An absent locations field yields an empty string, for which Gson returns null, so
            // the matching loop below is skipped.
            final String locations=remoteMessage.getData()!=null && remoteMessage.getData().get("locations")!=null?remoteMessage.getData().get("locations").toString():"";
            final Gson gson = new Gson();
            // Gson needs this runtime type token to read the payload as a JSON array of uuid
            // strings, such as ["a1","b2"].
            final java.lang.reflect.Type listType = new TypeToken<String[]>(){}.getType();

            final SybeMexApplication application=SybeMexApplication.getInstance();
            final Context context= getApplicationContext();
            // The handler is an anonymous class, so it can only capture effectively final locals;
            // message is copied here for that reason.
            final String Message=message;
            CompletionHandler completionHandler = new CompletionHandler() {
                // Runs once the favourite locations are available, either straight away or as the
                // load callback, so it may run on whatever thread the load reports on.
                @Override
                public void onSuccess() {
                    BSDeviceManager deviceManager = BSDeviceManager.getInstance();
                    // The device location may be null, which is why the uuid comparison below
                    // checks for it before using it.
                    BaseLocationModel deviceLocation = deviceManager.getDeviceLocation(true, false, false);

                    String[] selectedLocations = gson.fromJson(locations, listType);
                    List<BSLocationModel> userLocations = BSFavLocManager.getInstance().getLocations();
                    ArrayList<BaseLocationModel> locationsOfInterest = new ArrayList<>();
                    Logger.iLog("LandingPage",new StringBuilder().append("IntentReceiever: number of locations = ").append(userLocations.size()).toString(), getApplicationContext());
                    if (selectedLocations != null)
                    {
                        for (int i = 0; i < selectedLocations.length; ++i) {
                            String locationUuid = selectedLocations[i];
                            // For each uuid the device location wins; only if it does not match
                            // are all saved favourites searched. With ["d","f"], where the device
                            // uuid is "d", the device location is added for "d" and every
                            // favourite whose uuid is "f" is added for "f"; unknown uuids add
                            // nothing.
                            if (deviceLocation != null && locationUuid.equals(deviceLocation.getUuid())) {
                                locationsOfInterest.add(deviceLocation);
                            } else {
                                for (int j = 0; j < userLocations.size(); ++j) {
                                    BaseLocationModel savedLocation = userLocations.get(j);
                                    if (savedLocation != null && locationUuid.equals(savedLocation.getUuid())) {
                                        locationsOfInterest.add(savedLocation);
                                    }
                                }
                            }
                        }
                    }

                    // Alert locations are replaced only when at least one uuid matched; otherwise
                    // whatever BaronForecast held before stays in place.
                    if (!locationsOfInterest.isEmpty()) {
                        LatLng[] locArray = new LatLng[locationsOfInterest.size()];
                        for (int i = 0; i < locationsOfInterest.size(); ++i) {
                            // Coordinates are copied in the same order as the uuids in the
                            // payload.
                            locArray[i] = ((BSLocationModel) locationsOfInterest.get(i)).getCoordinate();
                        }

                        BaronForecast.getInstance().setAlertLocations(locArray);
                    }

                    //Notify about the Push Notification Intent
                    if(application!=null){
                        application.notifyPushNotificationHandler();
                    }
                    // This flag is set even when application was null above, because it goes
                    // through getInstance again.
                    SybeMexApplication.getInstance().startingFromPush = true;
                    Logger.iLog("LandingPage",new StringBuilder().append("startingFromPush = ").append(SybeMexApplication.getInstance().startingFromPush).toString(), getApplicationContext());
                    //get the last cookie from the shared preference
                    SharedPreferences prefs = context.getSharedPreferences("AlertConfiguration", Context.MODE_PRIVATE);
                    // The cookie defaults to 0, so with nothing stored the first intent carries
                    // tabSwitchCookie 1; only the incremented value travels in the intent.
                    int lastCookie = prefs.getInt("lastTabSwitchCookie", 0);

                    // deepLink and openedFromPush tell LandingPageActivity to route straight to
                    // the tab extra instead of its normal start.
                    Intent intent = new Intent(context, LandingPageActivity.class);
                    intent.putExtra("deepLink",true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // default sits above std-map, so any unknown type falls through into the map
                    // case. std-web and std-ext-web both open the web tab with the same extras;
                    // std-twitter sends only dataURL; map, forecast, tiles and ugc send only the
                    // tab.
                    switch (type) {
                        default:
                        case "std-map":
                            intent.putExtra("tab", TabController.TabType.STD_MAP.toString());
                            break;
                        case "std-forecast":
                            intent.putExtra("tab", TabController.TabType.STD_FORECAST.toString());
                            break;
                        case "std-tiles":
                            intent.putExtra("tab", TabController.TabType.STD_TILES.toString());
                            break;
                        case "std-web":
                            intent.putExtra("tab", TabController.TabType.STD_WEB.toString());
                            intent.putExtra("dataID", dataID);
                            intent.putExtra("dataURL", dataURL);
                            break;
                        case "std-ext-web":
                            intent.putExtra("tab", TabController.TabType.STD_WEB.toString());
                            intent.putExtra("dataID", dataID);
                            intent.putExtra("dataURL", dataURL);
                            break;
                        case "std-twitter":
                            intent.putExtra("tab", TabController.TabType.STD_TWITTER.toString());
                            intent.putExtra("dataURL", dataURL);
                            break;
                        case "std-rss":
                            intent.putExtra("tab", TabController.TabType.STD_RSS.toString());
                            intent.putExtra("dataID", dataID);
                            intent.putExtra("dataURL", dataURL);
                            break;
                        case "std-rss-article":
                            intent.putExtra("tab", TabController.TabType.STD_RSS_ARTICLE.toString());
                            intent.putExtra("dataID", dataID);
                            intent.putExtra("dataURL", dataURL);
                            break;
                        case "std-ugc":
                            intent.putExtra("tab", TabController.TabType.STD_UGC.toString());
                            break;
                    }
                    lastCookie++;
                    intent.putExtra("tabSwitchCookie", lastCookie);
                    intent.putExtra("openedFromPush", true);
                    // nextInt(9999) returns 0 to 9998, so the request code is 1 to 9999. A fresh
                    // request code keeps this pending intent from merging with one left by an
                    // earlier push, whose extras FLAG_UPDATE_CURRENT would otherwise overwrite.
                    int messageCount = new Random().nextInt(9999) + 1;
                    PendingIntent pendingIntent = PendingIntent.getActivity(context,
                            messageCount, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    NotificationCompat.Builder builder;

                    // Channels exist only from Android O; registering the same id again on each
                    // push does not add a second channel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                        notificationChannel.setDescription("Channel description");
                        notificationChannel.enableLights(true);
                        notificationChannel.setLightColor(context.getResources().getColor(R.color.ledColor));
                        // Pattern values are milliseconds: no initial delay, vibrate 1000, pause
                        // 500, vibrate 1000.
                        notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                        notificationChannel.enableVibration(true);

                        notificationManager.createNotificationChannel(notificationChannel);

                        builder = new NotificationCompat.Builder(context , channelId);
                    }
                    else
                    {
                        // Older versions ignore the channel id, so both branches build the same
                        // way.
                        builder = new NotificationCompat.Builder(context , channelId);
                    }

                    //Create a Notification Object
                    Notification localNotification = builder
                            .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.lollipop_notification : R.drawable.ic_launcher)
                            .setSound(defaultSoundUri)
                            .setContentTitle(getApplicationName(context))
                            .setContentText(Message)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(Message))
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setWhen(System.currentTimeMillis())
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE )
                            .build();

                    // LED settings are written on the built object: 300 ms on, 1000 ms off, in the
                    // ledColor resource. Because the notification id below is fixed at 28193, each
                    // push replaces the previous one instead of stacking.
                    localNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
                    localNotification.ledARGB = context.getResources().getColor(R.color.ledColor);
                    localNotification.ledOnMS = 300;
                    localNotification.ledOffMS = 1000;

                    //Finally Display Our Local Notification
                    notificationManager.notify(28193, localNotification);
                }

                @Override
                public void onFailure(Throwable exception) {
                    // On failure nothing is shown and no alert locations change; only the error is
                    // logged.
                    Logger.eLog("BaronWx:Push", "No notification: the favourite locations failed to load", exception, getApplicationContext());
                }
            };

            BSDeviceManager deviceManager = BSDeviceManager.getInstance();
            BSFavLocManager favLocManager = null;

            // The device manager is loaded before the favourites so that getDeviceLocation inside
            // the handler has state to read.
            if (!deviceManager.hasLoaded())
                deviceManager.load();

            favLocManager = BSFavLocManager.getInstance();

            // Both branches end in the same handler, so the notification is built only after
            // favourites are loaded.
            if(!favLocManager.hasLoaded()) {
                Logger.iLog("BSFavLocManager","Load called from BSFirebaseMessagingService", getApplicationContext());
                BSFavLocManager.getInstance().load(completionHandler);
            }
            else{
                Logger.iLog("BSFavLocManager","BSFirebaseMessagingService Already Loaded", getApplicationContext());
                completionHandler.onSuccess();
            }
    }

    //Called when the token is generated for the device
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Logger.iLog("BaronWx:Push", "onNewToken: " + token, getApplicationContext());
        // The token is stored before ping is called, so the ping runs after BaronForecast already
        // holds the new token.
        BaronForecast.getInstance().setDeviceToken(token);
        BaronForecast.getInstance().ping();
    }
}
