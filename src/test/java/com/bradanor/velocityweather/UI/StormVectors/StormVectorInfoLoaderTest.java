package com.bradanor.velocityweather.UI.StormVectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.PlacemarkArray;
import com.bradanor.velocityweather.Core.Models.StormVectors.StormVector;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.google.android.gms.maps.model.LatLng;
import com.wsil.android.weather.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The cities in a storm vector's path, as the map's info view asks for them.
 */
@RunWith(RobolectricTestRunner.class)
public class StormVectorInfoLoaderTest {
    private final List<String> cities = new ArrayList<>();
    private int notAvailable;

    private final StormVectorInfoLoader.LoadCitiesCallback callback = new StormVectorInfoLoader.LoadCitiesCallback() {
        @Override
        public void onCitiesLoaded(@NonNull PlacemarkArray loaded) {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            for (Placemark city : loaded) {
                cities.add(city.city + ", " + city.state);
            }
        }

        @Override
        public void onDataNotAvailable() {
            notAvailable++;
        }
    };

    @Before
    public void setUp() {
        SDKConfiguration.setHost(TestServer.start());
        SDKConfiguration.setSharedAccessKeyAndSecret("YOUR_ACCESS_KEY_03", "YOUR_ACCESS_KEY_SECRET_03");
    }

    private static StormVector eastbound(double latitude, double longitude) {
        return StormVector.builder(new LatLng(latitude, longitude), "SV7", "Hail")
                .heading(DataValue.build(90, "deg"))
                .speed(DataValue.build(30, "mph"))
                .build();
    }

    private void idleUntil(int count) throws InterruptedException {
        for (int i = 0; i < 200 && cities.size() + notAvailable < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void citiesInTheFanAreLoadedOnTheMainThread() throws Exception {
        // From west of Carbondale, 30 mph east for an hour reaches Carbondale and Marion, not Harrisburg.
        new StormVectorInfoLoader().requestCities(eastbound(37.73, -89.45), callback);
        idleUntil(2);

        assertEquals(List.of("Carbondale, IL", "Marion, IL"), cities);
    }

    @Test
    public void aVectorWithoutCitiesOrFanHasNoData() throws Exception {
        new StormVectorInfoLoader().requestCities(eastbound(45.0, -30.0), callback);
        idleUntil(1);
        assertEquals(1, notAvailable);

        new StormVectorInfoLoader().requestCities(
                StormVector.builder(new LatLng(37.7, -89.2), "SV8", "Hail").build(), callback);
        assertEquals(2, notAvailable);
        assertTrue(cities.isEmpty());
    }
}
