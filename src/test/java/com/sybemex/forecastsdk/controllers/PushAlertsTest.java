/*
 * Tests turning push alerts on and keeping them in step with the alerts server, including after
 * the server withdraws the access key. The setup stores two favourites, one with a backslash in
 * its nickname, so that registration and the alert list can be checked per location. One shared
 * Outcome carries each asynchronous completion back to the test, and it is emptied after every
 * wait so it can serve the next call.
 */
package com.sybemex.forecastsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherAlert;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.google.android.gms.maps.model.LatLng;
import com.wsil.android.weather.R;
import com.wsil.android.weather.stubs.ReplacementServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Push alerts as the SDK turns them on and keeps them in sync with the alerts server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAlertsTest {
    /**
     * Shared by every call in a test. Each use must end with await or getAndSet(null); otherwise
     * the stale result ends the next wait at once.
     */
    private final SdkTestSupport.Outcome outcome = new SdkTestSupport.Outcome();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.start();
        BSFavLocManager.getInstance().addLocation(new BSFavoriteLocationModel(
                new LatLng(37.7273, -89.2167), "Home\\Office", null, "Carbondale, IL"));
        BSFavLocManager.getInstance().addLocation(new BSFavoriteLocationModel(
                new LatLng(40.5887, -83.1285), "Cabin", null, "Marion, OH"));
    }

    private static List<String> alertCodes() {
        List<String> codes = new ArrayList<>();
        for (BSWeatherAlert alert : BSAlertStorageManager.getInstance().getAlerts()) {
            // Each entry joins the alert code and its locations with "@", for example
            // TOR@Home\Office, so the code and the place are checked in one string.
            codes.add(alert.getCode() + "@" + alert.getLocationsListString());
        }
        return codes;
    }

    private static String sharedAccessKey() throws Exception {
        // The key is a private field of ServerApi, so it is read by reflection from the current
        // instance; start cleared the old one, so this is the live singleton.
        java.lang.reflect.Field field = ServerApi.class.getDeclaredField("sharedAccessKey");
        field.setAccessible(true);
        return (String) field.get(ServerApi.getInstance());
    }

    @Test
    public void alertsTurnOnAndNoticesArriveEvenAfterTheKeyIsPurged() throws Exception {
        // A key of this test's own, issued by the keystore, stands in for the app's.
        SybeMexApplication app = (SybeMexApplication) RuntimeEnvironment.getApplication();
        app.resetAccessKey(app.getString(R.string.privateAccessKey));
        BaronForecast forecast = BaronForecast.getInstance();
        forecast.enableAlerts(outcome);
        outcome.await();

        assertTrue(forecast.isBaronAlertsActive());
        assertFalse(forecast.getSubscriptionID() == null);
        // Every favourite must be registered once enableAlerts completes, not only the first.
        for (BSLocationModel location : BSFavLocManager.getInstance().getLocations()) {
            assertTrue(location.isRegisteredOnServer());
        }

        BSAlertStorageManager.getInstance().retrieveAlerts(outcome);
        outcome.await();
        List<String> codes = alertCodes();
        // The nickname reaches the server as typed, backslash and all.
        assertTrue(codes.toString(), codes.contains("TOR@Home\\Office"));
        assertTrue(codes.toString(), codes.contains("TOA@Home\\Office"));
        // Exactly two alerts: both belong to Home\Office, so Cabin gets none and no alert is
        // stored twice.
        assertEquals(2, codes.size());

        // The server withdraws the key: the SDK gets a new pair, moves the subscriber, and repeats.
        String oldKey = sharedAccessKey();
        ReplacementServer.revoke(oldKey);
        // A request the server refuses with an HTTP error still gets its answer: a failure.
        forecast.searchLocations("Springfield", new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                outcome.onSuccess();
            }

            @Override
            public void onFailure(Throwable throwable) {
                outcome.onFailure(throwable);
            }
        });
        // The test waits by hand instead of using await, because await would throw on the failure
        // expected here.
        SdkTestSupport.idleUntil(() -> outcome.result.get() != null);
        // getAndSet empties the result, so the await that follows starts from nothing.
        assertTrue(outcome.result.getAndSet(null) instanceof Throwable);
        BSAlertStorageManager.getInstance().retrieveAlerts(outcome);
        outcome.await();
        // A new key and the same two alerts show that the subscription still works on the new
        // pair.
        assertNotEquals(oldKey, sharedAccessKey());
        assertEquals(2, alertCodes().size());
    }
}
