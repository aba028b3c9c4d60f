/*
 * Drives APITropical's request builders against TestServer and checks what each asynchronous
 * request hands back. Every test goes through await, which starts a request, blocks on a latch
 * until either callback fires, and returns the model or the Error. Tests then cast the result to
 * the expected array type or check it with instanceof Error. setUp points the SDK at a freshly
 * started server and sets shared credentials before each test, and tearDown clears them
 * afterwards. The number passed to each getter acts as an age limit in hours, as the 24 versus 48
 * results show.
 */
package com.bradanor.velocityweather.Core.Methods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Core.Models.Tropical.HurricaneHunterArray;
import com.bradanor.velocityweather.Core.Models.Tropical.HurricaneHunterPoint;
import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlotArray;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCyclone;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCycloneArray;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.wsil.android.weather.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The tropical products as the SDK requests them from the data API.
 */
@RunWith(RobolectricTestRunner.class)
public class APITropicalTest {
    private final APITropical api = new APITropical();

    @Before
    public void setUp() {
        // Started before each test so that every request built afterwards targets the test
        // server's host.
        SDKConfiguration.setHost(TestServer.start());
        SDKConfiguration.setSharedAccessKeyAndSecret("YOUR_ACCESS_KEY_02", "YOUR_ACCESS_KEY_SECRET_02");
    }

    @After
    public void tearDown() {
        // Resetting to null keeps the credentials, including the wrong secret set by the refusal
        // test, from reaching other tests.
        SDKConfiguration.setSharedAccessKeyAndSecret(null, null);
    }

    /** The request's outcome: its model, or its error as an Error. */
    private static Object await(TextProductRequest<?> request) throws InterruptedException {
        // A count of one, so whichever callback runs first releases the waiting test thread.
        CountDownLatch latch = new CountDownLatch(1);
        // A one-slot array because the anonymous callback can only capture effectively final
        // locals; it ends up holding either the model or the Error.
        Object[] outcome = new Object[1];
        ((TextProductRequest<APIModel>) request).executeAsync(new APICallback<APIModel>() {
            @Override
            public void onResponse(@NonNull APIModel response) {
                outcome[0] = response;
                latch.countDown();
            }

            @Override
            public void onError(@NonNull Error error) {
                outcome[0] = error;
                latch.countDown();
            }
        });
        // Fails the test if neither callback fires within 20 seconds, instead of returning a null
        // outcome.
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        return outcome[0];
    }

    private static List<String> names(Object cyclones) {
        List<String> names = new ArrayList<>();
        // The cast throws ClassCastException if the request produced an Error instead, which fails
        // the test at this point.
        for (TropicalCyclone cyclone : (TropicalCycloneArray) cyclones) {
            // A merged cyclone may lack its cone, so the name falls back to the history's; if both
            // were null this would throw NullPointerException.
            names.add(cyclone.coneForecast != null ? cyclone.coneForecast.name : cyclone.history.name);
        }
        return names;
    }

    @Test
    public void cyclonesMergeConesAndHistoriesByNameWorldOrUs() throws Exception {
        // 48 hours is wide enough for all three storms, and each one must carry both a cone and a
        // history whose names match.
        TropicalCycloneArray world = (TropicalCycloneArray) await(api.getTropicalCyclones(48));
        assertEquals(List.of("ARLO", "BIANCA", "COSME"), names(world));
        for (TropicalCyclone cyclone : world) {
            assertEquals(cyclone.coneForecast.name, cyclone.history.name);
            assertTrue(cyclone.coneForecast.points.size() >= 4);
            assertNotNull(cyclone.coneForecast.polygonPoints);
        }
        // The US variant keeps only ARLO and BIANCA, so COSME lies outside the US set.
        assertEquals(List.of("ARLO", "BIANCA"), names(await(api.getUSTropicalCyclones(48))));
        // BIANCA was issued 30 hours ago.
        assertEquals(List.of("ARLO", "COSME"), names(await(api.getTropicalCyclones(24))));
    }

    @Test
    public void eachProductComesFromItsReport() throws Exception {
        // Only counts are checked here: three cones worldwide within 48 hours, and two US
        // histories.
        assertEquals(3, ((APIList<?>) await(api.getTropicalCones(48))).size());
        assertEquals(2, ((APIList<?>) await(api.getUSTropicalHistories(48))).size());

        SpaghettiPlotArray plots = (SpaghettiPlotArray) await(api.getUSSpaghettiPlots(48));
        assertEquals(2, plots.size());
        // The first US plot carries three model tracks.
        assertEquals(3, plots.get(0).models.size());
        assertEquals(2, ((APIList<?>) await(api.getSpaghettiPlots(24))).size());

        HurricaneHunterArray hunters = (HurricaneHunterArray) await(api.getUSHurricaneHunters(48));
        assertEquals("NOAA43", hunters.get(0).aircraftId);
        // The point type is read from the first point of the hunter's track.
        assertEquals(HurricaneHunterPoint.Type.AIRPLANE, hunters.get(0).points.get(0).type);
        assertEquals(1, ((APIList<?>) await(api.getHurricaneHunters(24))).size());
    }

    @Test
    public void refusedOrEmptyReportsEndInAnError() throws Exception {
        // No storm is that recent: the parsed list is empty.
        assertTrue(await(api.getTropicalCones(0)) instanceof Error);

        // The same key with a wrong secret makes the server refuse, and the refusal must reach
        // onError.
        SDKConfiguration.setSharedAccessKeyAndSecret("YOUR_ACCESS_KEY_02", "not the secret");
        Object refused = await(api.getTropicalHistories(48));
        // The cast presumes an Error, and its message must carry the server's refusal code.
        assertTrue(((Error) refused).getMessage().contains("800103"));
        // The merged cyclone request fails as a whole when the reports it is built from are
        // refused.
        assertTrue(await(api.getTropicalCyclones(48)) instanceof Error);
    }
}
