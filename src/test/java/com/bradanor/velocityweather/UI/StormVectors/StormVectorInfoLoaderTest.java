/*
 * Checks StormVectorInfoLoader's two callback outcomes. A vector built without heading or speed
 * gets onDataNotAvailable with no request. A second request on the same loader supersedes the
 * first, so the first vector's cities never reach the callback. callback records into the cities
 * list and the notAvailable counter, which JUnit creates fresh for each test.
 */
package com.bradanor.velocityweather.UI.StormVectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.PlacemarkArray;
import com.bradanor.velocityweather.Core.Models.StormVectors.StormVector;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import com.wsil.android.weather.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The cities in a storm vector's path, as the map's info view asks for them: for a vector without
 * a fan, and for a vector asked for while the cities of the one before are on their way.
 */
@RunWith(RobolectricTestRunner.class)
public class StormVectorInfoLoaderTest {
    /**
     * Every PlacemarkArray delivered, in arrival order.
     */
    private final List<PlacemarkArray> cities = new ArrayList<>();
    /**
     * Counts onDataNotAvailable calls.
     */
    private int notAvailable;

    private final StormVectorInfoLoader.LoadCitiesCallback callback = new StormVectorInfoLoader.LoadCitiesCallback() {
        @Override
        public void onCitiesLoaded(@NonNull PlacemarkArray loaded) {
            cities.add(loaded);
        }

        @Override
        public void onDataNotAvailable() {
            notAvailable++;
        }
    };

    @Test
    public void aVectorWithoutAFanHasNoData() {
        // No host is configured and nothing idles the looper before the assertions, so the answer
        // must come before requestCities returns.
        new StormVectorInfoLoader().requestCities(
                StormVector.builder(new LatLng(37.7, -89.2), "SV8", "Hail").build(), callback);
        assertEquals(1, notAvailable);
        assertTrue(cities.isEmpty());
    }

    @Test
    public void onlyTheLatestVectorsCitiesArrive() throws Exception {
        SDKConfiguration.setHost(TestServer.start());
        SDKConfiguration.setSharedAccessKeyAndSecret("YOUR_ACCESS_KEY_05", "YOUR_ACCESS_KEY_SECRET_05");
        StormVectorInfoLoader loader = new StormVectorInfoLoader();
        // Carbondale and Marion lie in the first vector's path; no city lies in the second's.
        loader.requestCities(StormVectorInfoLayoutTest.eastbound(37.73, -89.45).build(), callback);
        // The first vector's cities come to the main thread, and wait there while the second is asked for.
        for (int i = 0; i < 400 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(50);
        }
        // Asked while the first result still sits in the main queue.
        loader.requestCities(StormVectorInfoLayoutTest.eastbound(45.0, -30.0).build(), callback);
        // Running the looper here runs the queued first result too, yet it must not reach the
        // callback.
        SdkTestSupport.idleUntil(() -> notAvailable > 0);
        // An empty list proves the first vector's cities, Carbondale and Marion, were dropped.
        assertTrue(cities.isEmpty());
    }
}
