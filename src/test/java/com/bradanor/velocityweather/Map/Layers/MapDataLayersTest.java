/*
 * Adds each data layer to a WeatherMap from SdkTestSupport.startMap and reads what it drew through
 * GoogleMapProbe, which exposes the map's markers, shapes, titles and kept marker options. Layers
 * fetch asynchronously, so every check first waits with SdkTestSupport.idleUntil until the
 * expected drawing appears. Moving the camera makes a layer fetch again for the new view.
 * removeLayersByType is expected to take a layer's drawing off the map at once, and each test ends
 * by checking that only the remaining layers' drawing is left.
 */
package com.bradanor.velocityweather.Map.Layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.bradanor.velocityweather.Core.Models.StormVectors.StormVector;
import com.bradanor.velocityweather.Map.Layers.Earthquakes.EarthquakesLayer;
import com.bradanor.velocityweather.Map.Layers.Earthquakes.EarthquakesLayerOptions;
import com.bradanor.velocityweather.Map.Layers.LightningStrikes.LightningStrikesLayer;
import com.bradanor.velocityweather.Map.Layers.LightningStrikes.LightningStrikesLayerOptions;
import com.bradanor.velocityweather.Map.Layers.NWSAlertPolygons.AlertPolygonsLayer;
import com.bradanor.velocityweather.Map.Layers.NWSAlertPolygons.AlertPolygonsLayerOptions;
import com.bradanor.velocityweather.Map.Layers.NWSWatchesWarnings.WatchesWarningsLayer;
import com.bradanor.velocityweather.Map.Layers.NWSWatchesWarnings.WatchesWarningsLayerOptions;
import com.bradanor.velocityweather.Map.Layers.SpaghettiPlots.SpaghettiPlotLayer;
import com.bradanor.velocityweather.Map.Layers.SpaghettiPlots.SpaghettiPlotLayerOptions;
import com.bradanor.velocityweather.Map.Layers.StormVectors.Baron.BaronStormVectorsLayer;
import com.bradanor.velocityweather.Map.Layers.StormVectors.Baron.BaronStormVectorsLayerOptions;
import com.bradanor.velocityweather.Map.Layers.StormVectors.NWS.NWSStormVectorsLayer;
import com.bradanor.velocityweather.Map.Layers.StormVectors.NWS.NWSStormVectorsLayerOptions;
import com.bradanor.velocityweather.Map.Layers.TropicalCyclones.TropicalCycloneLayer;
import com.bradanor.velocityweather.Map.Layers.TropicalCyclones.TropicalCycloneLayerOptions;
import com.bradanor.velocityweather.Map.WeatherMap;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapProbe;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The data layers as MapProductController adds them, drawing the replacement server's data for
 * the area on view on the stand-in map.
 */
@RunWith(RobolectricTestRunner.class)
public class MapDataLayersTest {
    /**
     * Each test instance gets a fresh map, so layers added in one test never reach another.
     */
    private final WeatherMap map = SdkTestSupport.startMap();
    private final GoogleMap googleMap = map.getGoogleMap();

    /**
     * Counts the shapes of one class, such as Polygon or Polyline, currently on the map.
     */
    private int count(Class<?> shape) {
        return GoogleMapProbe.shapes(googleMap, shape).size();
    }

    /**
     * Searches the markers by title and throws AssertionError naming the title when none matches,
     * so a missing marker fails the test clearly.
     */
    private Marker markerTitled(String title) {
        for (Marker marker : GoogleMapProbe.markers(googleMap)) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    @Test
    public void earthquakesFollowTheFiltersAndTheCamera() throws Exception {
        EarthquakesLayer quakes = map.addLayer(EarthquakesLayer.class, new EarthquakesLayerOptions());
        // The filters are set after the layer is added, and the wait below expects them to apply,
        // leaving two quakes of magnitude 3 or more within 36 hours.
        quakes.setMaxAge(36);
        quakes.setMinMagnintude(3.0f);
        quakes.setUseInfoWindow(true);
        // The titles must equal this list exactly and in this order, so a single extra marker
        // keeps the condition false.
        SdkTestSupport.idleUntil(() -> GoogleMapProbe.titles(googleMap).equals(List.of("M 3.1", "M 3.6")));
        // The info window snippet is read from the marker options that the probe kept.
        assertEquals("6 km N of Tiptonville, TN", GoogleMapProbe.kept(GoogleMapProbe.markers(googleMap).get(0), "snippet"));

        // At zoom 8 over central Oklahoma, the earlier quakes fall out of view and M 4.2 becomes
        // the only one in view.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.9, -97.5), 8));
        SdkTestSupport.idleUntil(() -> GoogleMapProbe.titles(googleMap).equals(List.of("M 4.2")));

        map.removeLayersByType(EarthquakesLayer.class);
        // The markers are gone immediately after removal, with no wait.
        assertTrue(GoogleMapProbe.markers(googleMap).isEmpty());
    }

    @Test
    public void lightningStrikesAroundTheStormsInView() throws Exception {
        map.addLayer(LightningStrikesLayer.class, new LightningStrikesLayerOptions());
        // Waits for more than 50 strikes, then checks that every one lies inside the visible
        // region.
        SdkTestSupport.idleUntil(() -> GoogleMapProbe.markers(googleMap).size() > 50);
        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        for (Marker strike : GoogleMapProbe.markers(googleMap)) {
            LatLng at = strike.getPosition();
            assertTrue(at.latitude >= bounds.southwest.latitude && at.latitude <= bounds.northeast.latitude);
            assertTrue(at.longitude >= bounds.southwest.longitude && at.longitude <= bounds.northeast.longitude);
        }

        // No storm over the open Atlantic: the empty reply clears the strikes.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30, -40), 8));
        SdkTestSupport.idleUntil(() -> GoogleMapProbe.markers(googleMap).isEmpty());
    }

    @Test
    public void watchesAndWarningsShadeTheirAreasAndPolygonsOutlineStormWarnings() throws Exception {
        map.addLayer(AlertPolygonsLayer.class, new AlertPolygonsLayerOptions());
        map.addLayer(WatchesWarningsLayer.class, new WatchesWarningsLayerOptions());
        // The tornado warning on both layers, the tornado watch on watches and warnings only.
        SdkTestSupport.idleUntil(() -> count(Polygon.class) == 3);

        // With both layers up, the tornado warning is drawn twice; removing the polygons layer
        // leaves the two polygons of the watches and warnings layer.
        map.removeLayersByType(AlertPolygonsLayer.class);
        assertEquals(2, count(Polygon.class));

        // Over Miami, only one alert area is in view.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.9, -80.2), 8));
        SdkTestSupport.idleUntil(() -> count(Polygon.class) == 1);
        // That area is drawn as a four-vertex polygon.
        assertEquals(4, GoogleMapProbe.shapes(googleMap, Polygon.class).get(0).getPoints().size());

        map.removeLayersByType(WatchesWarningsLayer.class);
        assertEquals(0, count(Polygon.class));
    }

    @Test
    public void aStormVectorsInfoWindowTapReachesItsListener() throws Exception {
        List<StormVector> tapped = new ArrayList<>();
        List<StormVector> tappedNws = new ArrayList<>();
        // Two vectors layers sit side by side, each with its own listener list, so a tap can be
        // traced to the layer that owns the marker.
        BaronStormVectorsLayer vectors = map.addLayer(BaronStormVectorsLayer.class, new BaronStormVectorsLayerOptions());
        vectors.setUseInfoWindow(true);
        // The method reference adds the tapped StormVector to this layer's list.
        vectors.setOnStormVectorInfowWindowClickListener(tapped::add);
        NWSStormVectorsLayer nws = map.addLayer(NWSStormVectorsLayer.class, new NWSStormVectorsLayerOptions());
        nws.setUseInfoWindow(true);
        nws.setOnStormVectorInfowWindowClickListener(tappedNws::add);

        // A marker and a fan for each of the four cells in view, on each layer.
        SdkTestSupport.idleUntil(() -> GoogleMapProbe.titles(googleMap).size() == 8 && count(Polygon.class) == 8);
        // Four titles come from each layer; the wait above has already required eight markers and
        // eight fans.
        assertTrue(GoogleMapProbe.titles(googleMap).containsAll(List.of("Tornado High C101", "Hail C102", "High winds C103", "Storm C105",
                "TVS K7", "NWS Hail L2", "Storm M4", "Storm P3")));
        // The snippet describes the cell's movement.
        assertEquals("Moving E at 35 mph", GoogleMapProbe.kept(markerTitled("Tornado High C101"), "snippet"));

        // The tap must reach only the vectors layer's listener, and the nws list stays empty.
        GoogleMapProbe.tapInfoWindow(googleMap, markerTitled("Tornado High C101"));
        assertEquals(1, tapped.size());
        assertEquals("C101", tapped.get(0).id);
        assertNotNull(tapped.get(0).fan);
        assertTrue(tappedNws.isEmpty());

        GoogleMapProbe.tapInfoWindow(googleMap, markerTitled("NWS Hail L2"));
        // A tap on an nws marker reaches its own listener, and the first layer's count stays at
        // one.
        assertEquals("L2", tappedNws.get(0).id);
        assertEquals(1, tapped.size());

        // After removal, only the nws layer's four titles remain.
        map.removeLayersByType(BaronStormVectorsLayer.class);
        assertEquals(4, GoogleMapProbe.titles(googleMap).size());
        assertFalse(GoogleMapProbe.titles(googleMap).contains("Hail C102"));
    }

    @Test
    public void tropicalCyclonesAndSpaghettiPlotsDrawTheActiveStorms() throws Exception {
        TropicalCycloneLayer tropical = map.addLayer(TropicalCycloneLayer.class, new TropicalCycloneLayerOptions());
        tropical.setUseInfoWindow(true);
        map.addLayer(SpaghettiPlotLayer.class, new SpaghettiPlotLayerOptions());

        // ARLO and COSME (BIANCA's last report is 30 hours old): two cones, two past tracks, five
        // model tracks and a marker at each of their 18 track and forecast points.
        SdkTestSupport.idleUntil(() -> count(Polygon.class) == 2 && count(Polyline.class) == 7);
        // 18 markers, one for each track and forecast point of the two storms drawn.
        assertEquals(18, GoogleMapProbe.titles(googleMap).size());
        // Titles end with the storm name after a space.
        assertTrue(GoogleMapProbe.titles(googleMap).stream().anyMatch(title -> title.endsWith(" ARLO")));

        map.removeLayersByType(TropicalCycloneLayer.class);
        assertEquals(0, count(Polygon.class));
        // Removing the cyclone layer leaves the five spaghetti model tracks, so the two past-track
        // polylines belonged to the cyclone layer.
        assertEquals(5, count(Polyline.class));
        assertTrue(GoogleMapProbe.titles(googleMap).isEmpty());
    }
}
