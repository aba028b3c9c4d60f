package com.bradanor.velocityweather.Map.Layers.Sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import com.bradanor.velocityweather.Map.Layers.Sensors.Advanced.AdvancedSensorsLayer;
import com.bradanor.velocityweather.Map.Layers.Sensors.Advanced.AdvancedSensorsLayerOptions;
import com.bradanor.velocityweather.Map.Layers.Sensors.Basic.BasicSensorsLayer;
import com.bradanor.velocityweather.Map.Layers.Sensors.Basic.BasicSensorsLayerOptions;
import com.bradanor.velocityweather.Map.WeatherMap;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapProbe;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The station layers drawing the replacement server's observations.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorsLayersTest {
    private final WeatherMap map = SdkTestSupport.startMap();
    private final GoogleMap googleMap = map.getGoogleMap();

    @Test
    public void basicSensorsShowTheStationsInViewWithTheirInfoWindows() throws Exception {
        BasicSensorsLayer sensors = map.addLayer(BasicSensorsLayer.class, new BasicSensorsLayerOptions());
        sensors.setUseInfoWindow(true);
        SdkTestSupport.idleUntil(() -> GoogleMapProbe.titles(googleMap).contains("Carbondale (KCAR)"));
        Marker carbondale = GoogleMapProbe.markers(googleMap).get(GoogleMapProbe.titles(googleMap).indexOf("Carbondale (KCAR)"));
        SensorModel model = (SensorModel) carbondale.getTag();
        assertEquals("KCAR", model.sensor.identifier);
        assertTrue(((String) GoogleMapProbe.kept(carbondale, "snippet")).contains(model.condition.temperature.getDescription()));

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.9, -80.2), 8));
        SdkTestSupport.idleUntil(() -> GoogleMapProbe.titles(googleMap).contains("Miami (KMIA)"));
        assertFalse(GoogleMapProbe.titles(googleMap).contains("Carbondale (KCAR)"));

        map.removeLayersByType(SensorsLayer.class);
        assertTrue(GoogleMapProbe.markers(googleMap).isEmpty());
    }

    @Test
    public void advancedSensorsDrawAWindBarbTurnedWithTheWindAndTheStationText() throws Exception {
        map.addLayer(AdvancedSensorsLayer.class, new AdvancedSensorsLayerOptions());
        SdkTestSupport.idleUntil(() -> GoogleMapProbe.markers(googleMap).size() >= 2);

        List<Marker> markers = GoogleMapProbe.markers(googleMap);
        assertEquals(0, markers.size() % 2);
        for (int i = 0; i < markers.size(); i += 2) {
            Marker wind = markers.get(i);
            Marker station = markers.get(i + 1);
            SensorModel model = (SensorModel) wind.getTag();
            assertSame(model, station.getTag());
            assertNull(wind.getTitle());

            float degree = (float) (model.condition.windDirection.getSourceValue() - 90);
            assertEquals(degree < 0 ? degree + 360 : degree, (float) GoogleMapProbe.kept(wind, "options", "rotation"), 0.001);
            assertEquals(0f, GoogleMapProbe.kept(station, "options", "rotation"));
            assertEquals(model.sensor.coordinate, station.getPosition());
        }
    }
}
