/*
 * Runs a tile product layer on a MapView laid out at 1080 by 1920 over the US, with TestServer as
 * host, and reads the overlays the map holds through reflection. time recovers an overlay's
 * instance by building its tile URL for the tile at the middle of the view and parsing the layer
 * segment back into a ProductInstance. That lets assertShows tell which frame is on view. The
 * animation test attaches a Recorder to an AnimationController and steps the main looper by the
 * controller's animationStep, so each frame can be checked in turn.
 */
package com.bradanor.velocityweather.Map.Layers.TileProductLayer;

import static com.sybemex.forecastsdk.controllers.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.ProductInstance;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Map.Animation.AnimationController;
import com.bradanor.velocityweather.Map.Animation.AnimationControllerListener;
import com.bradanor.velocityweather.Map.Animation.FrameLoadCallback;
import com.bradanor.velocityweather.Map.WeatherMap;
import com.bradanor.velocityweather.Utilities.TMS.TileInfo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapProbe;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.wsil.android.weather.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * A tile product on a map over the US: its newest images, and its frames as the animation
 * controller plays them.
 */
@RunWith(RobolectricTestRunner.class)
public class TileProductLayerTest {
    /**
     * The tile configuration name, used both to build the layer and to strip the layer prefix from
     * tile URLs.
     */
    private static final String CONFIG = "Standard-Mercator";

    private GoogleMap googleMap;
    private WeatherMap map;
    /**
     * The tile under the centre of the view at zoom 4, whose URL and image the tests fetch.
     */
    private TileInfo tile;

    @Before
    public void setUp() {
        SDKConfiguration.setHost(TestServer.start());
        SDKConfiguration.setSharedAccessKeyAndSecret("YOUR_ACCESS_KEY_04", "YOUR_ACCESS_KEY_SECRET_04");

        // A started activity gives the MapView a window to be laid out in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView view = new MapView(activity);
        activity.setContentView(view);
        // The map arrives through this callback; idling the main looper next lets the callback run
        // before googleMap is used.
        view.getMapAsync(ready -> googleMap = ready);
        shadowOf(Looper.getMainLooper()).idle();
        // The explicit measure and layout give the view a size, so the projection and visible
        // region have real bounds.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39, -96), 4));
        // WeatherMap is built after the camera move, so layers start with the US in view.
        map = new WeatherMap(activity, googleMap);
        // The tile at the middle of the view.
        tile = new TileInfo(googleMap.getProjection(), GoogleMapProbe.target(googleMap), 4);
    }

    /** The tile overlays on the map, as the stand-in keeps them. */
    @SuppressWarnings("unchecked")
    private List<TileOverlay> overlays() {
        try {
            // Reads the map's private tileOverlays list and returns a copy, so later map changes
            // do not alter a list a test is holding.
            Field field = GoogleMap.class.getDeclaredField("tileOverlays");
            field.setAccessible(true);
            return new ArrayList<>((List<TileOverlay>) field.get(googleMap));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<TileOverlay> visibleOverlays() {
        // Hidden overlays stay on the map during animation, so visibility is what tells which
        // frame is on view.
        return overlays().stream().filter(TileOverlay::isVisible).collect(Collectors.toList());
    }

    private static UrlTileProvider provider(TileOverlay overlay) throws ReflectiveOperationException {
        // getTileProvider is not public here, so it is invoked through reflection.
        Method method = TileOverlay.class.getDeclaredMethod("getTileProvider");
        method.setAccessible(true);
        return (UrlTileProvider) method.invoke(overlay);
    }

    /** The instance time in the overlay's tile URL. */
    private Date time(TileOverlay overlay) throws Exception {
        // Builds the URL for the shared centre tile; the overlays of this product differ only in
        // the instance segment.
        String url = provider(overlay).getTileUrl(tile.x, tile.y, tile.zoom).toString();
        // Takes the path segment right after /tms/1.0.0/, which has the form
        // radar+Standard-Mercator+instance, up to the next slash.
        String layer = url.substring(url.indexOf("/tms/1.0.0/") + "/tms/1.0.0/".length()).split("/")[0];
        // Dropping the radar+CONFIG+ prefix leaves the instance text, which ProductInstance parses
        // into its date.
        return new ProductInstance(layer.substring(("radar+" + CONFIG + "+").length()), "").date;
    }

    /** The one overlay on view shows the instance of the time. */
    private void assertShows(Date time) throws Exception {
        List<TileOverlay> visible = visibleOverlays();
        // Exactly one overlay may be visible at a time.
        assertEquals(1, visible.size());
        assertEquals(time, time(visible.get(0)));
    }

    @Test
    public void theNewestImagesAreShown() throws Exception {
        // animated(false) keeps the layer to a single overlay.
        map.addLayer(TileProductLayer.class, new TileProductLayerOptions("radar", CONFIG, 5)
                .animated(false).opacity(0.7f).zIndex(0.8f));
        idleUntil(() -> visibleOverlays().size() == 1);

        TileOverlay overlay = overlays().get(0);
        // An opacity of 0.7 is stored as transparency 1 - 0.7 = 0.3.
        assertEquals(0.3f, (float) GoogleMapProbe.kept(overlay, "transparency"), 1e-6);
        // Radar has an image every 5 minutes, published a minute after its time.
        long age = System.currentTimeMillis() - time(overlay).getTime();
        // With an image every 5 minutes, published a minute after its time, the newest image is 1
        // to 6 minutes old; the bound of 7 leaves a minute of slack.
        assertTrue(age >= Duration.ofMinutes(1).toMillis() && age < Duration.ofMinutes(7).toMillis());

        // Confirms the tile is on screen, so fetching it exercises a tile the map would actually
        // request.
        assertTrue(tile.rect.intersects(0, 0, 1080, 1920));
        // getTile downloads the image from TestServer, and both the reported width and the decoded
        // PNG must be 256.
        Tile image = provider(overlay).getTile(tile.x, tile.y, tile.zoom);
        assertEquals(256, image.width);
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(image.data));
        assertEquals(256, png.getWidth());
        assertEquals(256, png.getHeight());

        map.removeLayersByType(TileProductLayer.class);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void theAnimationShowsEachInstanceInTurn() throws Exception {
        // maxAge 1 and instancesLimit 6 are expected to give six frames, five minutes apart.
        map.addLayer(TileProductLayer.class, new TileProductLayerOptions("radar", CONFIG, 5)
                .maxAge(1).instancesLimit(6));
        idleUntil(() -> visibleOverlays().size() == 1);
        // Before animation starts, the only overlay is the newest instance.
        TileOverlay newest = overlays().get(0);

        Recorder recorder = new Recorder();
        AnimationController controller = new AnimationController(map, recorder);
        controller.startAnimation();
        // Frames load asynchronously, so the test waits for onAnimationLoadingFinish.
        idleUntil(() -> recorder.loaded);

        // The newest instance and one hidden overlay per frame; the first frame is on view.
        assertEquals(7, overlays().size());
        assertFalse(newest.isVisible());
        // Each pass checks that the visible frame matches the time just reported, then advances
        // the looper by one step so the next frame shows.
        for (int i = 1; i < 6; i++) {
            assertShows(recorder.times.get(i - 1));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(controller.animationStep));
        }
        assertShows(recorder.times.get(5));
        // For six frames, progress runs from 0 to 100 in steps of 100 / 5 = 20.
        assertEquals(List.of(0, 20, 40, 60, 80, 100), recorder.progress);
        for (int i = 1; i < 6; i++) {
            // Consecutive frames must be exactly five minutes apart.
            assertEquals(Duration.ofMinutes(5).toMillis(),
                    recorder.times.get(i).getTime() - recorder.times.get(i - 1).getTime());
        }

        // Pausing stops the timer, so from here on only setAnimationProgress moves the frame.
        controller.pauseAnimation();
        // Progress 40 is the third of the six frames, at index 2.
        controller.setAnimationProgress(40);
        assertShows(recorder.times.get(2));
        // Seeking reports that frame's time through the listener, so the last recorded time equals
        // it.
        assertEquals(recorder.times.get(2), recorder.times.get(recorder.times.size() - 1));

        // Stopping is expected to remove the frame overlays and show the newest instance again.
        controller.stopAnimation();
        assertTrue(recorder.stopped);
        assertEquals(List.of(newest), overlays());
        assertTrue(newest.isVisible());
    }

    @Test
    public void unknownProductsAndTimesHaveNoImages() throws Exception {
        // The server knows no such product, so loading its frames must fail.
        TileProductLayer layer = map.addLayer(TileProductLayer.class,
                new TileProductLayerOptions("no-such-product", CONFIG, 5));
        CountDownLatch latch = new CountDownLatch(1);
        boolean[] failed = new boolean[1];
        // super is still called so the callback's own failure handling runs; the latch passed in
        // must be released for the wait below to pass.
        layer.loadFrames(new FrameLoadCallback(new ArrayList<>(), latch) {
            @Override
            public void onFramesFailed() {
                failed[0] = true;
                super.onFramesFailed();
            }
        });
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        assertTrue(failed[0]);
        // A failed load adds no overlay.
        assertTrue(overlays().isEmpty());

        // An hour ahead there is no radar image yet.
        Date ahead = new Date((System.currentTimeMillis() / 3600000 + 1) * 3600000);
        // The time is rounded down to the hour and one hour added: at 10:42 this gives 11:00,
        // which is ahead of any radar image yet published.
        String url = VelocityWeatherAPI.tiles().getTileUrl("radar", CONFIG, new ProductInstance(ahead, ahead),
                tile.x, tile.y, tile.zoom);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // TestServer answers 404 for an instance it has no image for.
        assertEquals(404, connection.getResponseCode());
        connection.disconnect();
    }

    /** Keeps what the controller reports. */
    private static final class Recorder implements AnimationControllerListener {
        /**
         * Times and progress are recorded together, one entry each per progress report.
         */
        final List<Date> times = new ArrayList<>();
        final List<Integer> progress = new ArrayList<>();
        boolean loaded;
        boolean stopped;

        @Override
        public void onAnimationPrepare(@NonNull AnimationController controller) {
        }

        @Override
        public void onAnimationLoadingStart(@NonNull AnimationController controller) {
        }

        @Override
        public void onAnimationLoadingProgressChanged(@NonNull AnimationController controller, int loaded, int total) {
        }

        @Override
        public void onAnimationLoadingFinish(@NonNull AnimationController controller) {
            loaded = true;
        }

        @Override
        public void onAnimationStart(@NonNull AnimationController controller) {
        }

        @Override
        public void onAnimationProgressChanged(@NonNull AnimationController controller, Date time, int progress) {
            // Reports that arrive after stop are ignored, so stopping adds no entries.
            if (!stopped) {
                times.add(time);
                this.progress.add(progress);
            }
        }

        @Override
        public void onAnimationStop(@NonNull AnimationController controller) {
            stopped = true;
        }
    }
}
