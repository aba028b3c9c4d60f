/*
 * The singleton front end the host app calls. Most methods hand straight to ServerApi, while the
 * units live here and are stored in their own SharedPreferences file. initialize must run first:
 * it gives ApplicationContextManager the context every preferences lookup needs, then loads
 * ServerApi's state, the units and both location stores. The alert methods chain asynchronous
 * ServerApi calls through CompletionHandler and PostCompletionHandler. finished adapts a handler
 * that carries JSON to one that needs only success or failure.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.models.BSAlertsLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSSubscription;
import com.sybemex.forecastsdk.utils.Util;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's front: its keys, units and settings, the device's push-alert registration, and the
 * locations the alerts server keeps.
 */
public class BaronForecast {
    /**
     * Set by a host that renews keys itself: a purged or mismatched key is then handed to
     * purgedKeyHandler instead of being replaced by the SDK.
     */
    public static boolean disableAccessKeyRegenerate = false;
    public static PurgedKeyHandler purgedKeyHandler;

    public interface PurgedKeyHandler {
        void purgeAccessKey();
    }

    /**
     * Shows the alerts in the host's own way, in place of the SDK's inbox.
     */
    public interface AlertsViewHandler {
        void showAlertsView();
    }

    public enum BSForecastUnits {
        Imperial,
        Metric
    }

    private static final String PREFS = "com.sybemex.forecastsdk.forecast";
    private static final String KEY_UNITS = "units";

    private static BaronForecast instance;

    public String appName;
    /** A location the map is to center on when it next shows. */
    public BSLocationModel centerMapOnLocation;
    /** The ad units the forecast screens show; null for the SDK's own. */
    public ArrayList<BSAdInfo> forecastAdKeys;
    public AlertsViewHandler alertsViewHandler;

    /**
     * The units stay Imperial until initialize reads the stored choice.
     */
    private BSForecastUnits units = BSForecastUnits.Imperial;
    private final List<BaronForecastListener> updateListeners = new ArrayList<>();
    /**
     * Starts as an empty array rather than null.
     */
    private LatLng[] alertLocations = new LatLng[0];

    public static synchronized BaronForecast getInstance() {
        if (instance == null) {
            instance = new BaronForecast();
        }
        return instance;
    }

    /**
     * Readies the SDK: its context, the data API's host from the settings, the stored state of
     * the alerts registration, the units, and the favourite and device locations.
     */
    public void initialize(Context context) {
        // This comes first because every prefs() call below, here and in the stores loaded next,
        // needs this context.
        ApplicationContextManager.getInstance().setContext(context);
        SDKConfiguration.setHost(context.getString(R.string.hostName));
        ServerApi.getInstance().load();
        // The units are stored as the enum name, and nothing stored gives Imperial.
        units = BSForecastUnits.valueOf(prefs().getString(KEY_UNITS, BSForecastUnits.Imperial.name()));
        // DataValue holds its own metric flag, so it is set here and again on every setUnits.
        DataValue.setMetric(units == BSForecastUnits.Metric);
        // No handler is passed, so a failed read of the favourites is only logged.
        BSFavLocManager.getInstance().load(null);
        BSDeviceManager.getInstance().load();
    }

    public Context getApplicationContext() {
        return ApplicationContextManager.getInstance().getAppContext();
    }

    private SharedPreferences prefs() {
        return getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---KEYS---

    public void setAppKey(String appKey) {
        ServerApi.getInstance().setAppKey(appKey);
    }

    public void setAlertSharedSecret(String sharedSecret) {
        ServerApi.getInstance().setSharedSecret(sharedSecret);
    }

    public void setAlertKeys(String accessKey, String accessKeySecret) {
        ServerApi.getInstance().setSharedAccessKey(accessKey);
        ServerApi.getInstance().setSharedAccessKeySecret(accessKeySecret);
        // Both halves are set before save runs, so one save stores the pair.
        ServerApi.getInstance().save();
    }

    /**
     * The key pair of the weather data the forecasts and maps show.
     */
    public void setForecastKeys(String publicKey, String privateKey) {
        ServerApi.getInstance().setVelocityKeys(publicKey, privateKey);
    }

    /**
     * Moves the device's alerts registration to a new key pair.
     */
    public void updateAccessKeys(String accessKey, String accessKeySecret, CompletionHandler complete) {
        ServerApi.getInstance().updateAccessKeys(accessKey, accessKeySecret, complete);
    }

    public boolean isUsingVelocity() {
        return ServerApi.getInstance().usingVelocity();
    }

    // ---UNITS---

    public BSForecastUnits getUnits() {
        return units;
    }

    public void setUnits(BSForecastUnits units) {
        // Listeners are told even when the units did not change.
        this.units = units;
        // DataValue is updated before the listeners run, so values read in unitsUpdated already
        // use the new system.
        DataValue.setMetric(units == BSForecastUnits.Metric);
        prefs().edit().putString(KEY_UNITS, units.name()).apply();
        // Iterating a copy lets listeners remove themselves inside unitsUpdated.
        for (BaronForecastListener listener : new ArrayList<>(updateListeners)) {
            listener.unitsUpdated();
        }
    }

    public Units getTemperatureUnits() {
        return units == BSForecastUnits.Metric ? Units.Celsius : Units.Fahrenheit;
    }

    public void addUpdateListener(BaronForecastListener listener) {
        // A listener added twice is kept once.
        if (!updateListeners.contains(listener)) {
            updateListeners.add(listener);
        }
    }

    public void removeUpdateListener(BaronForecastListener listener) {
        updateListeners.remove(listener);
    }

    // ---SEARCH---

    /**
     * Looks places up by name, or by postal code when the term is all digits. The reply is
     * {"geocode":{"data":[{"city", "state", "country", "coordinates": [lon, lat]}, ...]}}.
     */
    public void searchLocations(String term, @NonNull PostCompletionHandler complete) {
        ServerApi.getInstance().searchLocations(term, complete);
    }

    // ---PUSH ALERTS---

    public boolean isBaronAlertsActive() {
        return ServerApi.getInstance().isAlertsActive();
    }

    public String getDeviceToken() {
        return ServerApi.getInstance().getDeviceToken();
    }

    public String getSubscriptionID() {
        return ServerApi.getInstance().getSubscriptionId();
    }

    public void setDeviceToken(String token) {
        ServerApi.getInstance().setDeviceToken(token);
    }

    /**
     * Tells the alerts server the device is still there, with its token and language.
     */
    public void ping() {
        // The map is built fresh on each ping, so a token set since the last ping is sent.
        HashMap<String, Object> params = new HashMap<>();
        params.put("delivery_token", getDeviceToken());
        params.put("language_code", Util.getLanguageCodeFromDevice());
        ServerApi.getInstance().ping(params);
    }

    /**
     * The places the latest alert was issued for.
     */
    public void setAlertLocations(LatLng[] locations) {
        // Kept as given; the array is not copied.
        this.alertLocations = locations;
    }

    /**
     * Turns push alerts on: the device's token, keys from the keystore, the subscriber
     * registered and activated, then every favourite location sent to the alerts server. A
     * device not registered yet can't send the server its token ahead of that, and the
     * registration carries it instead.
     */
    public void enableAlerts(@NonNull final CompletionHandler complete) {
        final ServerApi server = ServerApi.getInstance();
        // Built first and shared by both branches below, so activation always ends in re-sending
        // the favourites.
        final PostCompletionHandler activated = new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                // Every favourite goes to the server again; complete hears the result of this
                // step, not of the activation.
                server.reinstallAllLocations(BSFavLocManager.getInstance().getLocations(), complete);
            }

            @Override
            public void onFailure(@NonNull Throwable throwable) {
                // A failed registration or activation ends the chain, and no favourite is sent.
                complete.onFailure(throwable);
            }
        };
        server.generateDeviceToken(new CompletionHandler() {
            @Override
            public void onSuccess() {
                server.registerAndActivate(activated);
            }

            @Override
            public void onFailure(@NonNull Throwable throwable) {
                // A failed token step does not stop enabling: registration goes ahead, and
                // complete fails only if a later step does.
                server.registerAndActivate(activated);
            }
        });
    }

    public void disableAlerts(@NonNull final CompletionHandler complete) {
        // complete hears only success or failure; the server's reply is dropped.
        ServerApi.getInstance().deactivate(finished(complete));
    }

    /**
     * Sends a location to the alerts server, which answers with its id for the location, then
     * the location's subscriptions: every kind of alert the server offers, when the location
     * has none yet.
     */
    public void initLocation(@NonNull final BSAlertsLocationModel location, @NonNull final CompletionHandler complete) {
        final ServerApi server = ServerApi.getInstance();
        // The types come first so that a new location's subscriptions can be filled before it is
        // sent.
        server.getSubscriptionTypes(new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject types) {
                // Subscriptions are filled only for a location that has none, so choices already
                // made are kept. Example: alert_types [{"code":"a","title":"A"}] with an empty map
                // gives the map {"a": a subscription with code a, titled A}.
                if (location.getSubscriptionMap().isEmpty() && types != null) {
                    JSONArray alertTypes = types.optJSONArray("alert_types");
                    // A reply without alert_types leaves the map empty.
                    for (int i = 0; alertTypes != null && i < alertTypes.length(); i++) {
                        JSONObject type = alertTypes.optJSONObject(i);
                        String code = type.optString("code");
                        location.getSubscriptionMap().put(code, new BSSubscription(code, type.optString("title")));
                    }
                }
                // The location is sent even when the types call returned null, with whatever
                // subscriptions it has.
                server.initLocation(location, new PostCompletionHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // A null reply is treated like one without locations.
                        JSONArray locations = json == null ? null : json.optJSONArray("locations");
                        // The first entry of locations carries the server's data for this
                        // location; an absent or empty array fails here, and the subscriptions are
                        // not sent.
                        if (locations == null || locations.optJSONObject(0) == null) {
                            complete.onFailure(new Exception("The alerts server gave the location no id"));
                            return;
                        }
                        // This must come before updateSubscriptions, which sends the location as
                        // updated with this data.
                        location.updateWithData(locations.optJSONObject(0));
                        // complete hears only the outcome of the subscriptions call.
                        server.updateSubscriptions(location, finished(complete));
                    }

                    @Override
                    public void onFailure(@NonNull Throwable throwable) {
                        complete.onFailure(throwable);
                    }
                });
            }

            @Override
            public void onFailure(@NonNull Throwable throwable) {
                complete.onFailure(throwable);
            }
        });
    }

    public void deleteLocation(String locationId, @NonNull final CompletionHandler complete) {
        // locationId is what BSFavLocManager passes: the favourite's uuid.
        ServerApi.getInstance().deleteLocation(locationId, finished(complete));
    }

    /**
     * Hears a server call's outcome for a caller that needs only success or failure.
     */
    private static PostCompletionHandler finished(final CompletionHandler complete) {
        // The reply's JSON is dropped; only the outcome reaches complete.
        return new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                complete.onSuccess();
            }

            @Override
            public void onFailure(@NonNull Throwable throwable) {
                complete.onFailure(throwable);
            }
        };
    }
}
