/*
 * Tests the favourite-location and device-location singletons under Robolectric. The first test
 * adds, deletes and announces favourites, then reads them back after the SDK is started again. The
 * second checks that a simulated GPS location reaches listeners geocoded with a name and a time
 * zone. The third checks that the location update timer's broadcast passes on the last location.
 * Each test starts from SdkTestSupport.start, which clears the singletons, so an instance fetched
 * before a restart is not the one read after it.
 */
package com.sybemex.forecastsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The favourite locations and the device location, as the SDK keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.start();
    }

    /**
     * Nicknames are kept in list order, so the assertions check the order as well as the content.
     */
    private static List<String> nickNames(List<BSLocationModel> locations) {
        List<String> names = new ArrayList<>();
        for (BSLocationModel location : locations) {
            names.add(location.getNickName());
        }
        return names;
    }

    @Test
    public void favouritesAreAddedDeletedAndKeptAcrossARestart() throws Exception {
        BSFavLocManager favourites = BSFavLocManager.getInstance();
        List<String> added = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        favourites.addLocationChangeListener(new BSFavLocManagerListener() {
            @Override
            protected void locationAdded(BSLocationModel location) {
                added.add(location.getNickName());
            }

            @Override
            protected void locationDeleted(String locationID) {
                deleted.add(locationID);
            }
        });
        BSFavoriteLocationModel home = new BSFavoriteLocationModel(new LatLng(37.7273, -89.2167), "Home", "1 Main St", "Carbondale, IL");
        BSFavoriteLocationModel work = new BSFavoriteLocationModel(new LatLng(38.6270, -90.1994), "Work", null, "St. Louis, MO");
        favourites.addLocation(home);
        favourites.addLocation(work);
        // The list handed out is a copy.
        favourites.getLocations().clear();
        // Both favourites survive the clear of the returned list and come back in the order they
        // were added.
        assertEquals(List.of("Home", "Work"), nickNames(favourites.getLocations()));

        // Deleting Home fires one locationDeleted carrying its uuid. The added list still shows
        // both adds, one call each.
        favourites.deleteLocation(home.getUuid());
        assertEquals(List.of("Home", "Work"), added);
        assertEquals(List.of(home.getUuid()), deleted);

        // Starting again drops every singleton, so the getInstance below builds a new manager that
        // must read its favourites back from storage. The listener registered above stays on the
        // old instance.
        SdkTestSupport.start();
        List<BSLocationModel> restored = BSFavLocManager.getInstance().getLocations();
        assertEquals(List.of("Work"), nickNames(restored));
        // The uuid, the latitude and the actual name all survive the restart, not just the
        // nickname. The assertSame shows that getLocationForName returns the very object held in
        // the list.
        assertEquals(work.getUuid(), restored.get(0).getUuid());
        assertEquals(38.6270, restored.get(0).getLatitude(), 1e-9);
        assertEquals("St. Louis, MO", restored.get(0).getActualName());
        assertSame(restored.get(0), BSFavLocManager.getInstance().getLocationForName("Work"));
    }

    @Test
    public void theDeviceLocationReachesListenersGeocoded() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> geocoded = new ArrayList<>();
        BSDeviceManager.getInstance().addDeviceChangeListener(new BSDeviceManagerListener() {
            @Override
            protected void currentLocationGeocoded(BSDeviceLocationModel location, double accuracy) {
                geocoded.add(location.getActualName() + " " + location.getTimezone().getID() + " " + accuracy);
            }
        });
        GPSManager.getInstance().startRequestedLocationUpdates(true);

        // simulateFix always reports 12 metres of accuracy, which is the 12.0 the listener prints.
        SdkTestSupport.simulateFix(37.73, -88.94);
        SdkTestSupport.idleUntil(() -> !geocoded.isEmpty());

        // The expected text is the name "Marion, IL", the zone "America/Chicago" and the accuracy
        // 12.0, joined by spaces in that order.
        assertEquals(List.of("Marion, IL America/Chicago 12.0"), geocoded);
        BSDeviceLocationModel device = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
        assertNotNull(device);
        // No favourites are added in this test, so the ordered list holds only the device entry,
        // named "Current Location".
        assertEquals(List.of("Current Location"), nickNames(new BSLocationManager().getOrderedLocationList(true)));

        // With no town near the fix, the names stay and the time zone is the longitude's.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // Five seconds have passed on the clock, so the location manager will hand the listener
        // this second location.
        SdkTestSupport.simulateFix(10, -150);
        SdkTestSupport.idleUntil(() -> geocoded.size() == 2);
        // Worked example: a longitude of -150 divided by 15 degrees per hour gives -10 hours,
        // hence GMT-10:00. The name from the first location, Marion, IL, is kept.
        assertEquals("Marion, IL GMT-10:00 12.0", geocoded.get(1));
    }

    @Test
    public void theQuarterHourTimerHandsOnTheLastFixAndLeavesTrackingToStart() throws Exception {
        // All three location permissions are granted here, background location included.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        List<Double> fixes = new ArrayList<>();
        GPSManager.getInstance().addGPSListener(new GPSManagerListener() {
            // Only the latitude is recorded; the waits below look for 37.73 and 38.627 in this
            // list.
            public void locationUpdatedWith(Location location) {
                fixes.add(location.getLatitude());
            }

            public void servicesAuthorized() {
            }

            public void servicesDenied() {
            }

            public void servicesStarted() {
            }

            public void servicesStopped() {
            }
        });
        // Tracking is off, as in the background, when the timer asks for the last fix.
        SdkTestSupport.simulateFix(37.73, -88.94);
        // The timer gets an empty intent, so all it can hand on is the location the location
        // manager already holds.
        new LocationUpdateTimer().onReceive(app, new Intent());
        SdkTestSupport.idleUntil(() -> fixes.contains(37.73));

        // Tracking is still off, so a refresh of the permission's state starts it.
        GPSManager.getInstance().refreshPermissionStatus();
        // The five seconds let the listener receive a second location, since none arrives before
        // its interval has passed.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        SdkTestSupport.simulateFix(38.627, -90.1994);
        // 38.627 can arrive only through running updates, because the timer call above was made
        // once and handed on 37.73.
        SdkTestSupport.idleUntil(() -> fixes.contains(38.627));
    }
}
