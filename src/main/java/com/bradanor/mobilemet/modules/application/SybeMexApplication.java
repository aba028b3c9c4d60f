/*
 * Application object that, at process start, sets up analytics from the user's data-sale opt-out
 * and records itself as the static instance. It then gives the forecast SDK the app key and
 * secret, builds the web connector, and loads saved options, the config and the stored auth key
 * pair. The connector's auth store and the SDK both read that pair from MyPrefsDatabase, so
 * prefsDatabase is created before startWebApi and loadOptions run. resetAccessKey replaces the
 * pair under a lock and pushes the new keys to the connector and the SDK. The
 * temperature-notification mode lives in the settings SharedPreferences file.
 */
package com.bradanor.mobilemet.modules.application;

import android.app.ActivityManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDexApplication;

import com.bradanor.android.AndroidBaronWebConnector;
import com.bradanor.mobilemet.Controllers.AnalyticsManager;
import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.receivers.ConnectivityChangeReceiver;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.bradanor.mobilemet.utils.database.MyPrefsDatabase;
import com.bradanor.mobilemet.utils.weather.WeatherImageLookupTable;
import com.bradanor.webapi.BaronWebConnector;
import com.sybemex.forecastsdk.controllers.ApplicationContextManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.utils.Logger;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.stepleaderdigital.reveal.Reveal;
import com.wsil.android.weather.R;

import java.io.IOException;
import java.util.List;

public class SybeMexApplication extends MultiDexApplication {
    public boolean startingFromPush = false;
    public boolean startingFromWidget = false;
    /**
     * Stays null in the background process, the one whose name ends in :bg; refreshRemoteConfig
     * does nothing while it is null.
     */
    public SybeMexConfig config;
    public static final String SETTINGS_SP = "settings";
    public static final String SETTINGS_TEMPERATURE_NOTIFICATION_SP = "noteBarPreferences";
    public TabController tabController;
    /**
     * Assigned in onCreate; before that the field holds null.
     */
    @NonNull
    private static SybeMexApplication instance;
    private boolean infoSent = false;
    private final Util.ProgressBarManager progressBarManager;
    /**
     * 0 means the temperature notification is on and any other value means off. Stored under
     * noteBarPreferences in the settings preferences.
     */
    private int noteBarTempMode = 0;
    private BaronWebConnector baronWebConnector;
    private MyPrefsDatabase prefsDatabase;
    private boolean checkForUpdates = true;
    /**
     * Set while resetAccessKey renews the key pair, so other reset calls made meanwhile return at
     * once.
     */
    private boolean resetInProgress = false;
    private OnPushNotificationHandler pushNotificationHandler = null;
    /**
     * Monitor for the renewal block of resetAccessKey, so only one thread at a time generates and
     * installs new keys.
     */
    private Object lock = new Object();

    public SybeMexApplication() {
        super();
        progressBarManager = new Util.ProgressBarManager();
        tabController = new TabController();
    }

    public interface OnPushNotificationHandler {
        void onPushNotification();
    }

    public enum UpdateRequestSource {
        SERVICE,
        LANDING_PAGE,
        TABHOST,
        UGC,
        MAPVIEW
    }

    /**
     * Takes the part of the process name after the first colon to tell the background process from
     * the main one. A name ending in :bg gives bg and counts as background, while a name with no
     * colon gives an empty string and counts as foreground. Only the foreground process builds a
     * SybeMexConfig.
     */
    public void loadConfig() {
        boolean isBackgroundAppInstance;
        String processName = getMyProcessName();
        int colon = processName.indexOf(':');

        if (colon != -1)
            processName = processName.substring(colon + 1);
        else
            processName = "";

        isBackgroundAppInstance = processName.equals("bg");
        Logger.iLog("Startup::App", String.format("App created (%s)", isBackgroundAppInstance ? "background" : "foreground"), getApplicationContext());

        if (!isBackgroundAppInstance) {
            this.config = new SybeMexConfig();
        }
        Logger.iLog("Startup::App", "loadConfig finished", getApplicationContext());
    }

    /**
     * Fetches the remote config's images, pages and map products in the background; copies the
     * server reports unchanged are kept. The pages shown keep the config they were made from: the
     * new pages are read at the next start, and the map reads its products when it next shows.
     */
    public void refreshRemoteConfig() {
        if (this.config == null) {
            return;
        }
        final Context context = getApplicationContext();
        // The downloads run on a new thread so the caller is not blocked by network I/O. Both
        // calls sit in one try, so an IOException from the UI download skips the product download
        // as well.
        new Thread(() -> {
            try {
                Util.fetchRemoteUIConfigFile(context, getString(R.string.uiConfigURL), "ui.zip", "uiConfig");
                Util.fetchRemoteProductConfigFile(context, getString(R.string.configURL), "productConfig.json", "productConfig");
            } catch (IOException e) {
                Logger.eLog("Startup::App", "Remote config not fetched: " + e.getMessage(), context);
            }
        }).start();
    }

    public void deviceInfoSent() {
        this.infoSent = true;
    }

    public BaronWebConnector getBaronWebConnector() {
        return baronWebConnector;
    }

    public boolean getCheckForUpdates() {
        return checkForUpdates;
    }

    public Location getDeviceLocation() {
        return BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
    }

    public int getNoteBarTempMode() {
        return noteBarTempMode;
    }

    public MyPrefsDatabase getPrefsDatabase() {
        return prefsDatabase;
    }

    public Util.ProgressBarManager getProgressBarManager() {
        return progressBarManager;
    }

    public boolean getUseMetric() {

        // True only when the forecast SDK's units are Metric; no separate unit setting is read
        // here.
        return BaronForecast.getInstance().getUnits() == BaronForecast.BSForecastUnits.Metric;

    }

    public boolean isDeviceInfoSent() {
        return infoSent;
    }

    public boolean isTemperatureNotificationEnabled() {
        return this.noteBarTempMode == 0;
    }

    public void setOnPushNotificationHandler(OnPushNotificationHandler handler) {
        this.pushNotificationHandler = handler;
    }

    public boolean notifyPushNotificationHandler() {
        // Reading the field once into a local makes the handler checked for null the same one that
        // is called, even if it is replaced meanwhile. Returns whether a handler was run.
        OnPushNotificationHandler handler = this.pushNotificationHandler;
        if (handler != null) {
            handler.onPushNotification();
            return true;
        }
        return false;
    }

    private void loadOptions() {
        // noteBarTempMode defaults to 0, meaning enabled, when no value was ever saved.
        tabController.load(this);
        prefsDatabase.getOptions();
        SharedPreferences noteBarPrefs = getSharedPreferences(SETTINGS_SP, MODE_PRIVATE);
        this.noteBarTempMode = noteBarPrefs.getInt(SETTINGS_TEMPERATURE_NOTIFICATION_SP, 0);
        Logger.iLog("Startup::App", "loadOptions finished", getApplicationContext());
    }

    private BaronWebConnector createWebConnector() {

        final String keystoreKey = getString(R.string.baronKeystoreKey);
        final String keystoreOpenSecret = getString(R.string.baronKeystoreOpenSecret);
        final String hostName = getString(R.string.hostName);
        final String alertsHostName = getString(R.string.alertsHostName);
        final String mobileHostName = getString(R.string.mobileHostName);
        final String keystoreHostName = getString(R.string.keystoreHostName);
        final String ugcHostName = getString(R.string.ugcHostName);
        final String privateAccessKey = getString(R.string.privateAccessKey);

        final String userAgent;
        // The user agent is the app name, a slash and the version name, or Unknown if the package
        // lookup fails. Then come Android/ with the OS release, a space, and manufacturer/model.
        StringBuilder uaBuilder = new StringBuilder();
        uaBuilder.append(getString(R.string.app_name));
        uaBuilder.append("/");
        try {
            String version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            uaBuilder.append(version);
        } catch (PackageManager.NameNotFoundException e) {
            uaBuilder.append("Unknown");
        }
        uaBuilder.append(" Android/");
        uaBuilder.append(Build.VERSION.RELEASE);
        uaBuilder.append(" ");
        uaBuilder.append(Build.MANUFACTURER);
        uaBuilder.append("/");
        uaBuilder.append(Build.MODEL);
        userAgent = uaBuilder.toString();

        // getAuth reads the stored key pair on every call rather than caching it, so a pair
        // replaced in prefsDatabase is used on the next request. It returns null when no pair is
        // stored.
        BaronWebConnector.AuthStore authStore = new BaronWebConnector.AuthStore() {
            @Override
            public BaronWebConnector.Auth getAuth() {

                Pair<String, String> keys = prefsDatabase.getAuth(hostName, keystoreKey);

                if (keys != null) {
                    return new BaronWebConnector.Auth(keys.first, keys.second);
                } else {
                    return null;
                }
            }
        };
        return new AndroidBaronWebConnector(authStore, hostName, alertsHostName, mobileHostName, keystoreHostName, ugcHostName, keystoreKey, keystoreOpenSecret, userAgent, privateAccessKey);
    }

    @NonNull
    public static SybeMexApplication getInstance() {
        // Valid only after onCreate has run.
        return instance;
    }

    @Nullable
    private String getMyProcessName() {
        String processName = "";

        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {

            if (processInfo.pid == pid) {

                processName = processInfo.processName;
                break;
            }

        }

        return processName;
    }

    /**
     * Replaces the connector's auth store with one that, each time the connector asks for auth,
     * also hands the stored pair to the forecast SDK, so both keep using the same keys after a
     * reset. Does nothing before startWebApi has built the connector.
     */
    private void installAuthStore() {
        if (this.baronWebConnector != null) {
            final String keystoreKey = getString(R.string.baronKeystoreKey);
            final String hostName = getString(R.string.hostName);
            BaronWebConnector.AuthStore authStore = new BaronWebConnector.AuthStore() {
                @Override
                public BaronWebConnector.Auth getAuth() {
                    Pair<String, String> keys = prefsDatabase.getAuth(hostName, keystoreKey);
                    if (keys != null) {
                        // Refresh forecast with new auth keys
                        refreshForecastKeys();
                        Logger.eLog("Startup::App", "refreshWebApiForNewAuthKeys: ACCESS KEY UPDATED: " + keys.first, getApplicationContext());
                        BaronForecast.getInstance().setAlertKeys(keys.first, keys.second);
                        return new BaronWebConnector.Auth(keys.first, keys.second);
                    } else {
                        return null;
                    }
                }

            };
            this.baronWebConnector.setAuthStore(authStore);
        }
    }

    /**
     * Passes the private access key and its secret to the forecast SDK.
     */
    private void refreshForecastKeys() {
        // Needs baronWebConnector to be set, since the secret comes from it; startWebApi builds
        // the connector before calling this.
        final String privateAccessKey = getString(R.string.privateAccessKey);
        String privateAccessKeySecret = baronWebConnector.getPrivateAccessKeySecret();
        BaronForecast.getInstance().setForecastKeys(privateAccessKey, privateAccessKeySecret);
    }

    public void continueLoading() {
        // Reveal starts only when its API key resource is non-empty.
        String key = this.getString(R.string.revealApiKey);
        if (key != null && key.length() > 0) {
            Reveal reveal = Reveal.getInstance();
            reveal.setAPIKey(key);
            reveal.start(this);
        }
    }

    public void saveOptions() {
        // Only tab state is written here; noteBarTempMode is saved as soon as it is set.
        this.tabController.save(this);

    }

    public void setCheckForUpdates(boolean yes) {
        this.checkForUpdates = yes;
    }

    public void setConnectionListener(ConnectivityChangeReceiver.ConnectionChangeListener connectionReceiverListener) {
        // The listener is a static field of the receiver, so one listener serves the whole process
        // and each call replaces the previous one.
        ConnectivityChangeReceiver.connectionReceiverListener = connectionReceiverListener;
    }

    public void setNoteBarTempMode(int temperatureSettingsMode) {
        this.noteBarTempMode = temperatureSettingsMode;

        SharedPreferences.Editor editor = this.getSharedPreferences(
                SETTINGS_SP, MODE_PRIVATE).edit();
        editor.putInt(SETTINGS_TEMPERATURE_NOTIFICATION_SP, temperatureSettingsMode);
        // commit writes synchronously, so the value is stored before the method returns, unlike
        // the apply used in onCreate.
        editor.commit();
    }

    public void startWebApi() {
        // The order matters: refreshForecastKeys reads the secret from the connector created on
        // the line above.
        this.baronWebConnector = this.createWebConnector();
        this.refreshForecastKeys();
    }

    /**
     * Static form for callers that hold only a Context. It reads the same preference key and
     * treats 0, or a missing value, as enabled.
     */
    public static boolean isTemperatureNotificationEnabled(final Context context) {
        boolean isEnabled;
        SharedPreferences noteBarPrefs = context.getSharedPreferences(SETTINGS_SP, MODE_PRIVATE);
        int value = noteBarPrefs.getInt("noteBarPreferences", 0);
        isEnabled = (value == 0);
        return isEnabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.iLog("Startup::App", "Initializing SybeMexApplication", getApplicationContext());

        SharedPreferences myPrefs = getSharedPreferences(SybeMexApplication.SETTINGS_SP, Context.MODE_PRIVATE);

        // The opt-out defaults to false, so analytics run unless the user opted out. The same flag
        // turns Firebase collection off and is copied into gad_rdp below.
        boolean dataSaleOptOut = myPrefs.getBoolean("SybeMexOptOutOfAnalytics", false);
        new FlurryAgent.Builder()
                .withDataSaleOptOut(dataSaleOptOut)
                .withCaptureUncaughtExceptions(true)
                .withIncludeBackgroundSessionsInMetrics(true)
                .withLogLevel(Log.VERBOSE)
                .withPerformanceMetrics(FlurryPerformance.ALL)
                .build(this, this.getString(R.string.flurryApiKey));

        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(!dataSaleOptOut);

        // Google Ad Network
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putBoolean("gad_rdp", dataSaleOptOut);
        editor.apply();

        // set the instance
        SybeMexApplication.instance = this;

        // set the context to be local to this project
        ApplicationContextManager.getInstance().setContext(this);

        AnalyticsManager.getInstance().setContext(this);
        AnalyticsManager.getInstance().setupAnalytics();

        // load the images
        WeatherImageLookupTable.load(this.getResources(), this.getPackageName());

        // Must exist before startWebApi and loadOptions below, which both read it.
        this.prefsDatabase = new MyPrefsDatabase(this);

        // The SDK is initialised and given the app key and secret before startWebApi, whose
        // refreshForecastKeys passes further keys to it.
        BaronForecast.getInstance().initialize(this.getApplicationContext());
        BaronForecast.getInstance().setAppKey(this.getString(R.string.baronKeystoreKey));
        BaronForecast.getInstance().setAlertSharedSecret(this.getString(R.string.baronKeystoreOpenSecret));

        BaronForecast.getInstance().appName = this.getApplicationContext().getString(R.string.app_name);

        // getInstance returns the instance assigned above, so this call acts on this object.
        this.getInstance().startWebApi();

        loadOptions();
        // loadConfig runs after loadOptions and decides from the process name whether config is
        // built.
        loadConfig();

        // The SDK signs its alerts and location searches with the app's stored key pair, which
        // loadOptions stores on the first run.
        Pair<String, String> keys = prefsDatabase.getAuth(getString(R.string.hostName), getString(R.string.baronKeystoreKey));
        BaronForecast.getInstance().setAlertKeys(keys.first, keys.second);

        // Registered at runtime for the connectivity-change action so ConnectivityChangeReceiver
        // hears network changes while the process lives.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        this.registerReceiver(new ConnectivityChangeReceiver(), filter);

    }

    /**
     * Called with the access key that just failed, and renews the pair only if that key is still
     * the stored one. Example: stored key B, caller passes the older key A, so the method returns
     * without change.
     */
    public void resetAccessKey(String previousAccessKey) {
        final String keystoreKey = getString(R.string.baronKeystoreKey);
        final String hostName = getString(R.string.hostName);

        Pair<String, String> previousKeys = getPrefsDatabase().getAuth(hostName, keystoreKey);

        String previousKey = previousAccessKey;
        // Only reset accessKey if there is no better local authentication record...
        if (!previousKey.equals(previousKeys.first)) {
            return;
        }

        // A reset already running makes this call return at once instead of waiting for the lock.
        if (this.resetInProgress) return;

        synchronized (lock) {
            // A caller that waited here while another reset ran finds the key already replaced.
            if (!previousKey.equals(getPrefsDatabase().getAuth(hostName, keystoreKey).first)) return;
            this.resetInProgress = true;

            // Renew credentials and get new store entry
            getPrefsDatabase().generateNewAuthKeys(keystoreKey, hostName);
            Pair<String, String> newPair = getPrefsDatabase().getAuth(hostName, keystoreKey);

            // The new auth store makes later connector requests read the new pair and forward it
            // to the SDK.
            installAuthStore();

            String newKey = newPair.first;
            Logger.eLog("Startup::App", "resetAccessKey: ACCESS KEY UPDATED: " + previousKeys.first + " to " + newKey, getApplicationContext());

            // With alerts active, the SDK updates its keys asynchronously and reports through the
            // handler, which only logs. Otherwise the alert keys are set directly and the forecast
            // keys refreshed.
            if (BaronForecast.getInstance().isBaronAlertsActive()) {
                BaronForecast.getInstance().updateAccessKeys(newKey, newPair.second, new CompletionHandler() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        Logger.eLog("Startup::App", "Failed at updating notifications lib access keys", getApplicationContext());
                    }

                    @Override
                    public void onSuccess() {
                        Logger.eLog("Startup::App", "Succeded at updating notifications lib access keys", getApplicationContext());
                    }
                });
            } else {
                BaronForecast.getInstance().setAlertKeys(newKey, newPair.second);
                refreshForecastKeys();
            }

            this.resetInProgress = false;
        }
    }
}
