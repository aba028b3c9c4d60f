package com.bradanor.velocityweather.Map.Layers.Sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.velocityweather.Map.Layers.Sensors.Advanced.AdvancedSensorsLayer;
import com.bradanor.velocityweather.Map.Layers.Sensors.Advanced.AdvancedSensorsLayerOptions;
import com.bradanor.velocityweather.Map.Layers.Sensors.Basic.BasicSensorsLayer;
import com.bradanor.velocityweather.Map.Layers.Sensors.Basic.BasicSensorsLayerOptions;
import com.bradanor.velocityweather.Map.WeatherMap;
import com.bradanor.velocityweather.Utilities.FlightCategoryHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapProbe;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.wsil.android.weather.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The station layers drawing the replacement server's observations, and the flight categories
 * the station model is colored by.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorsLayersTest {
    private GoogleMap googleMap;
    private WeatherMap map;

    @Before
    public void setUp() {
        SDKConfiguration.setHost(TestServer.start());
        SDKConfiguration.setSharedAccessKeyAndSecret("YOUR_ACCESS_KEY_05", "YOUR_ACCESS_KEY_SECRET_05");
        googleMap = GoogleMapProbe.newMap(1, 800, 600);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.5, -89.2), 8));
        map = new WeatherMap(RuntimeEnvironment.getApplication(), googleMap);
    }

    @After
    public void tearDown() {
        SDKConfiguration.setSharedAccessKeyAndSecret(null, null);
    }

    @Test
    public void basicSensorsShowTheStationsInViewWithTheirInfoWindows() throws Exception {
        BasicSensorsLayer sensors = map.addLayer(BasicSensorsLayer.class, new BasicSensorsLayerOptions());
        sensors.setUseInfoWindow(true);
        SdkTestSupport.idleUntil(() -> GoogleMapProbe.titles(googleMap).contains("Carbondale (KCAR)"));
        Marker carbondale = GoogleMapProbe.markers(googleMap).get(GoogleMapProbe.titles(googleMap).indexOf("Carbondale (KCAR)"));
        SensorModel model = (SensorModel) carbondale.getTag();
        assertEquals("KCAR", model.sensor.identifier);
        assertTrue(carbondale.getSnippet().contains(model.condition.temperature.getDescription()));

        googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(25.9, -80.2)));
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
            assertEquals(degree < 0 ? degree + 360 : degree, wind.getRotation(), 0.001);
            assertEquals(0, station.getRotation(), 0);
            assertEquals(model.sensor.coordinate, station.getPosition());
        }
    }

    @Test
    public void flightCategoriesTakeTheWorseOfCeilingAndVisibility() {
        String clear = "KCAR 141953Z 18008KT 10SM SCT040 21/12 A2992";
        assertEquals(0, FlightCategoryHelper.getFlightCategory(clear, 10));
        assertEquals(0, FlightCategoryHelper.getFlightCategory("KCAR 141953Z 18008KT 10SM BKN035 21/12 A2992", 10));
        assertEquals(0, FlightCategoryHelper.getFlightCategory(null, 6));

        // MVFR: a ceiling of 1000 to 3000 ft, or 3 to 5 miles.
        assertEquals(1, FlightCategoryHelper.getFlightCategory("KCAR 141953Z 18008KT 10SM FEW010 BKN030 21/12 A2992", 10));
        assertEquals(1, FlightCategoryHelper.getFlightCategory(clear, 5));

        // IFR: 500 to under 1000 ft, or 1 to under 3 miles.
        assertEquals(2, FlightCategoryHelper.getFlightCategory("KCAR 141953Z 18008KT 2SM BR OVC008 21/12 A2992", 10));
        assertEquals(2, FlightCategoryHelper.getFlightCategory(clear, 2.9));

        // LIFR: under 500 ft or under a mile; the lowest ceiling layer counts.
        assertEquals(3, FlightCategoryHelper.getFlightCategory("KCAR 141953Z 00000KT 1/4SM FG VV002 12/12 A2992", 10));
        assertEquals(3, FlightCategoryHelper.getFlightCategory("KCAR 141953Z 18008KT 3SM BKN012 OVC004 21/12 A2992", 10));
        assertEquals(3, FlightCategoryHelper.getFlightCategory("KCAR 141953Z 18008KT 10SM BKN008 21/12 A2992", 0.5));
    }
}
