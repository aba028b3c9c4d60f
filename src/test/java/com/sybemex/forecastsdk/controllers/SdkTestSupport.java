/*
 * Shared setup for the SDK tests under Robolectric. start wipes each singleton's static
 * self-reference by reflection, drops the saved server state, starts the test server and gives the
 * forecast singleton its keys from the app's resources; it must run before a test calls any
 * getInstance. simulateFix feeds a GPS location through the shadow location manager, and idleUntil
 * runs the main looper until a condition holds. Outcome records one completion for a test to wait
 * on. startMap prepares the map side in the same way, with a map built through GoogleMapProbe.
 */
package com.sybemex.forecastsdk.controllers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.velocityweather.Map.WeatherMap;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapProbe;
import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.wsil.android.weather.R;
import com.wsil.android.weather.TestServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Starts the SDK as the app does, against the replacement server, with none of the singletons a
 * test before left behind.
 */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    public static Application start() throws Exception {
        // Only static fields whose type is the class itself are cleared, which are the singleton
        // holders; other statics keep their values. The next getInstance on each class builds a
        // fresh instance.
        for (Class<?> type : new Class<?>[] {ServerApi.class, BaronForecast.class, BSFavLocManager.class,
                BSDeviceManager.class, GPSManager.class, StringManager.class, BSAlertStorageManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // BSActiveLocationManager is not in the list above, so its instance survives and its
        // selection has to be cleared by a call.
        BSActiveLocationManager.getInstance().clearSelected();
        TestServer.start();

        Application app = RuntimeEnvironment.getApplication();
        // The app's start saved the alerts state of singletons an earlier test left: the SDK
        // starts without it, with the key pair the app hands it at start.
        app.getSharedPreferences("com.sybemex.forecastsdk.forecast", Context.MODE_PRIVATE).edit().remove("server_api").commit();
        BaronForecast forecast = BaronForecast.getInstance();
        forecast.initialize(app);
        forecast.setAppKey(app.getString(R.string.baronKeystoreKey));
        forecast.setAlertSharedSecret(app.getString(R.string.baronKeystoreOpenSecret));
        forecast.setForecastKeys(app.getString(R.string.privateAccessKey), "YOUR_ACCESS_KEY_SECRET_01");
        forecast.setAlertKeys(app.getString(R.string.privateAccessKey), "YOUR_ACCESS_KEY_SECRET_01");
        return app;
    }

    /**
     * Gives the device a fix at the place, as the platform's location manager would. It hands a
     * listener no second fix until the listener's interval has passed on the clock.
     */
    public static void simulateFix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(12);
        // Both time stamps come from the current clocks, so a location made after advanceBy
        // carries the advanced time.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Application app = RuntimeEnvironment.getApplication();
        // Goes through the platform's location service, so it reaches whatever is listening there,
        // and nothing else.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /**
     * The map SDK against the replacement server, and a WeatherMap on an 800 by 600 map of southern
     * Illinois and around, about 4.4 by 2.6 degrees.
     */
    public static WeatherMap startMap() {
        // The value returned by TestServer.start becomes the map SDK's host.
        SDKConfiguration.setHost(TestServer.start());
        SDKConfiguration.setSharedAccessKeyAndSecret("YOUR_ACCESS_KEY_04", "YOUR_ACCESS_KEY_SECRET_04");
        // Density 1 makes the 800 by 600 size the same in pixels and in density-independent
        // pixels.
        GoogleMap googleMap = GoogleMapProbe.newMap(1, 800, 600);
        // Worked example: at zoom 8 the Web Mercator world is 256 × 2^8 = 65536 pixels wide. So
        // 800 pixels span 800 × 360 / 65536 ≈ 4.4 degrees of longitude. The 600 pixels give about
        // 3.3 degrees, times cos 37.5° ≈ 0.79, which is about 2.6 degrees of latitude.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.5, -89.2), 8));
        return new WeatherMap(RuntimeEnvironment.getApplication(), googleMap);
    }

    /** Runs the main looper until the condition holds, for up to 20 seconds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        idleUntil(Duration.ZERO, condition);
    }

    /** The same, letting the step of time pass on the main looper's clock each turn. */
    public static void idleUntil(Duration step, BooleanSupplier condition) throws InterruptedException {
        // The 20-second limit is wall-clock time, not the looper's clock, so a step that moves the
        // looper's time forward does not use it up.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // With Duration.ZERO only tasks already due run; a longer step also moves the looper's
            // clock, so delayed posts can fire.
            shadowOf(Looper.getMainLooper()).idleFor(step);
            // The sleep gives other threads, such as those waiting on server replies, time to post
            // their results between turns.
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a timeout fails with "timed out"
        // while a condition that became true right at the deadline still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A handler whose outcome a test waits for: "ok" or the failure. */
    public static final class Outcome implements CompletionHandler {
        /**
         * Atomic because a callback may set it on another thread while the test thread polls it.
         */
        public final AtomicReference<Object> result = new AtomicReference<>();

        @Override
        public void onSuccess() {
            result.set("ok");
        }

        @Override
        public void onFailure(Throwable throwable) {
            result.set(throwable);
        }

        /** Waits for the outcome and fails the test on a failure. */
        public void await() throws InterruptedException {
            idleUntil(() -> result.get() != null);
            if (result.get() instanceof Throwable) {
                throw new AssertionError((Throwable) result.get());
            }
            // The result is cleared only after a success, so the same Outcome can be awaited
            // again; a failure throws before reaching this line.
            result.set(null);
        }
    }
}
