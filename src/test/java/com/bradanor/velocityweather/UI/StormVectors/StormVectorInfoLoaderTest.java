package com.bradanor.velocityweather.UI.StormVectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.PlacemarkArray;
import com.bradanor.velocityweather.Core.Models.StormVectors.StormVector;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The cities in a storm vector's path, as the map's info view asks for them, for a vector without
 * a fan.
 */
@RunWith(RobolectricTestRunner.class)
public class StormVectorInfoLoaderTest {
    private final List<PlacemarkArray> cities = new ArrayList<>();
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
        new StormVectorInfoLoader().requestCities(
                StormVector.builder(new LatLng(37.7, -89.2), "SV8", "Hail").build(), callback);
        assertEquals(1, notAvailable);
        assertTrue(cities.isEmpty());
    }
}
