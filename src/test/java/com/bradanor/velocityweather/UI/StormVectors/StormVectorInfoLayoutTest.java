/*
 * Checks that StormVectorInfoLayout shows a storm vector's title, a line for each of its
 * measurements and the cities in its path, as the local TestServer reports them. Title and
 * measurements are in place as soon as they are set. The cities text shows a loading string until
 * a background request answers, so both tests wait in idleUntilCitiesLoaded. eastbound is also
 * used by StormVectorInfoLoaderTest.
 */
package com.bradanor.velocityweather.UI.StormVectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.StormVectors.StormVector;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.velocityweather.R;
import com.google.android.gms.maps.model.LatLng;
import com.wsil.android.weather.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The storm vector's info view: its title, its measurements and the cities in its path.
 */
@RunWith(RobolectricTestRunner.class)
public class StormVectorInfoLayoutTest {
    private StormVectorInfoLayout layout;

    @Before
    public void setUp() {
        // Configured before the layout exists, so its city request goes to the local server with
        // this key.
        SDKConfiguration.setHost(TestServer.start());
        SDKConfiguration.setSharedAccessKeyAndSecret("YOUR_ACCESS_KEY_05", "YOUR_ACCESS_KEY_SECRET_05");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new StormVectorInfoLayout(activity);
        activity.setContentView(layout);
    }

    private String text(int id) {
        return ((TextView) layout.findViewById(id)).getText().toString();
    }

    /**
     * Up to 200 turns of 50 ms, about ten seconds. Each turn sleeps so the background request can
     * progress, then runs the main looper so callbacks posted there update the text. If time runs
     * out it returns quietly, and the next assertion fails showing the loading text.
     */
    private void idleUntilCitiesLoaded() throws InterruptedException {
        String loading = layout.getContext().getString(R.string.vw_stormvector_cities_loading);
        for (int i = 0; i < 200 && text(R.id.textview_cities_stormvector).equals(loading); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A vector with a heading of 90 degrees and a speed of 30 mph; callers add other measurements
     * and then build.
     */
    static StormVector.Builder eastbound(double latitude, double longitude) {
        return StormVector.builder(new LatLng(latitude, longitude), "K12", "Hail")
                .heading(DataValue.build(90, "deg"))
                .speed(DataValue.build(30, "mph"));
    }

    @Test
    public void showsTheVectorsDataAndTheCitiesInItsPath() throws Exception {
        StormVector vector = eastbound(37.73, -89.45)
                .top(DataValue.build(32000, "ft"))
                .hail(DataValue.build(70, "%"))
                .hailSize(DataValue.build(1.5, "in"))
                .shearRate(DataValue.build(0.018, "1/s"))
                .build();
        layout.setStormVector(vector);
        // The title comes from the vector's getTitle, which the next assertion expects as kind
        // then id: "Hail K12".
        layout.setTitle(vector.getTitle());

        assertEquals("Hail K12", text(R.id.textview_title_stormvector));
        String data = text(R.id.textview_data_stormvector);
        // Each check passes the whole data text as its message, so a failure shows what was
        // actually rendered.
        assertTrue(data, data.contains("Speed: 30 mph"));
        // The degree sign follows the number with no space, unlike the other units.
        assertTrue(data, data.contains("Heading: 90\u00B0"));
        assertTrue(data, data.contains("Top: 32000 ft"));
        assertTrue(data, data.contains("Chance of hail: 70%"));
        assertTrue(data, data.contains("Hail size: 1.5 in"));
        assertTrue(data, data.contains("Shear: 0.018 1/s"));

        idleUntilCitiesLoaded();
        // The cities are joined with newlines, one per line.
        assertEquals("Carbondale, IL\nMarion, IL", text(R.id.textview_cities_stormvector));
    }

    @Test
    public void saysSoWhenNoCityIsInItsPath() throws Exception {
        // A point in open ocean, with no city in its path.
        layout.setStormVector(eastbound(45.0, -30.0).build());
        idleUntilCitiesLoaded();
        // With no cities, the layout shows a sentence instead of leaving the text empty.
        assertEquals("No cities in its path", text(R.id.textview_cities_stormvector));
    }
}
