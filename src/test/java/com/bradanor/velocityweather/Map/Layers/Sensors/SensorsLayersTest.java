/*
 * Checks the two station layers against TestServer observations on a WeatherMap. The basic layer
 * draws one titled marker per station in view, tagged with a SensorModel. The advanced layer draws
 * each station as a pair of markers, an untitled wind barb followed by the station text, and both
 * share one tag. The last test installs StrokeCounter as the Canvas shadow and calls the private
 * addSensorMarker through reflection, so the barb's strokes can be counted for a chosen wind
 * speed.
 */
package com.bradanor.velocityweather.Map.Layers.Sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.Sensor;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.lang.reflect.Method;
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
        // The marker tag is the SensorModel that pairs the station with its observation.
        SensorModel model = (SensorModel) carbondale.getTag();
        assertEquals("KCAR", model.sensor.identifier);
        // The snippet must include the temperature's own description text.
        assertTrue(((String) GoogleMapProbe.kept(carbondale, "snippet")).contains(model.condition.temperature.getDescription()));

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.9, -80.2), 8));
        SdkTestSupport.idleUntil(() -> GoogleMapProbe.titles(googleMap).contains("Miami (KMIA)"));
        // Moving the camera replaces the stations, so Carbondale is gone once Miami shows.
        assertFalse(GoogleMapProbe.titles(googleMap).contains("Carbondale (KCAR)"));

        // Removing by the SensorsLayer type is expected to remove the basic layer as well.
        map.removeLayersByType(SensorsLayer.class);
        assertTrue(GoogleMapProbe.markers(googleMap).isEmpty());
    }

    @Test
    public void advancedSensorsDrawAWindBarbTurnedWithTheWindAndTheStationText() throws Exception {
        map.addLayer(AdvancedSensorsLayer.class, new AdvancedSensorsLayerOptions());
        SdkTestSupport.idleUntil(() -> GoogleMapProbe.markers(googleMap).size() >= 2);

        List<Marker> markers = GoogleMapProbe.markers(googleMap);
        // Markers come in pairs, so an odd count would mean a station lost one of its two markers.
        assertEquals(0, markers.size() % 2);
        for (int i = 0; i < markers.size(); i += 2) {
            Marker wind = markers.get(i);
            Marker station = markers.get(i + 1);
            SensorModel model = (SensorModel) wind.getTag();
            // The check is for the same instance, not just an equal one: both markers of a pair
            // share one SensorModel.
            assertSame(model, station.getTag());
            assertNull(wind.getTitle());

            // For example, a wind direction of 0 gives -90, which wraps to 270, and 135 gives 45.
            float degree = (float) (model.condition.windDirection.getSourceValue() - 90);
            assertEquals(degree < 0 ? degree + 360 : degree, (float) GoogleMapProbe.kept(wind, "options", "rotation"), 0.001);
            // The station text marker is not rotated.
            assertEquals(0f, GoogleMapProbe.kept(station, "options", "rotation"));
            assertEquals(model.sensor.coordinate, station.getPosition());
        }
    }

    /** Counts the strokes drawn on any canvas: the barbs and the staff of a station's wind. */
    @Implements(Canvas.class)
    public static class StrokeCounter extends ShadowLegacyCanvas {
        /**
         * Static so the test can reset and read it without a shadow instance; it counts strokes
         * across every canvas.
         */
        static int strokes;

        @Implementation
        protected void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            // Only counts the call; nothing is drawn.
            strokes++;
        }
    }

    @Test
    @Config(shadows = StrokeCounter.class)
    public void aWindOf50OrMoreIsAPennantAndTheBarbsForTheRest() throws Exception {
        AdvancedSensorsLayer layer = map.addLayer(AdvancedSensorsLayer.class, new AdvancedSensorsLayerOptions());
        // Reflection reaches the private method, so a single marker can be drawn for a chosen wind
        // without a server reply.
        Method addSensorMarker = AdvancedSensorsLayer.class.getDeclaredMethod("addSensorMarker", Sensor.class, Condition.class);
        addSensorMarker.setAccessible(true);
        // The staff and the pennant's two sides, then a full barb per 10 and a half barb per 5 above 50.
        for (int[] speedAndStrokes : new int[][] {{55, 4}, {80, 6}}) {
            Condition condition = new Condition();
            condition.windSpeed = DataValue.build(speedAndStrokes[0], "mph");
            // Reset before each speed, since the count is static.
            StrokeCounter.strokes = 0;
            addSensorMarker.invoke(layer, new Sensor("KABC", new LatLng(37, -89)), condition);
            assertEquals(speedAndStrokes[1], StrokeCounter.strokes);
        }
    }
}
