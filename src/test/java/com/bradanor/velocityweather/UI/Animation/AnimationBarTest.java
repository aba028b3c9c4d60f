/*
 * Checks, under Robolectric, that the animation bar's play/pause button, seek bar and now button
 * drive an animated map layer, and that the bar shows where the animation is. setUp fills FRAMES,
 * builds an activity holding a MapView and waits for its GoogleMap. It then adds a FramesLayer to
 * a WeatherMap and replaces the content with an AnimationBarView over that same WeatherMap.
 * FramesLayer records each frame it is told to show and each cancellation, so the test can see
 * what the bar asked of it. The single test runs play, pause, seek and now in that order, and each
 * step starts from the state the one before left.
 */
package com.bradanor.velocityweather.UI.Animation;

import static com.sybemex.forecastsdk.controllers.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Map.Animation.Animation;
import com.bradanor.velocityweather.Map.Animation.FrameLoadCallback;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Map.WeatherMap;
import com.bradanor.velocityweather.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The animation bar's buttons driving the map's animation, and the bar showing where it is.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimationBarTest {
    /**
     * Ten minutes in milliseconds (600000), used both to round the clock down and to space the
     * frames.
     */
    private static final long TEN_MINUTES = 10 * 60 * 1000;

    /** Seven frames ten minutes apart, the newest on the last ten-minute mark. */
    static final List<Date> FRAMES = new ArrayList<>();

    /** An animated layer whose frames are ready at once; it keeps what it was asked to show. */
    public static class FramesLayer extends Layer implements Animation {
        /**
         * Every time passed to showFrame, appended in call order; the test reads the last one as
         * the frame on screen.
         */
        final List<Date> shown = new ArrayList<>();
        /**
         * Counts cancelAnimation calls; the now button is expected to cause exactly one.
         */
        int cancelled;

        @Override
        public void prepareAnimation() {
        }

        @Override
        public void loadFrames(@NonNull FrameLoadCallback callback) {
            // Hands over a copy, so whatever the receiver does with the list leaves FRAMES as it
            // is.
            callback.onFramesLoaded(new ArrayList<>(FRAMES));
        }

        @Override
        public void startAnimation() {
        }

        @Override
        public boolean isFrameExist(@NonNull Date time) {
            // Only the seven exact timestamps count; a time one millisecond off is reported as
            // absent.
            return FRAMES.contains(time);
        }

        @Override
        public void showFrame(@NonNull Date time) {
            shown.add(time);
        }

        @Override
        public void cancelAnimation() {
            cancelled++;
        }

        @Override
        public float getTimestep() {
            // Returns 10, the same number as the minutes between frames in FRAMES.
            return 10;
        }
    }

    /**
     * Carries no settings of its own; it is passed to addLayer alongside FramesLayer.
     */
    static class FramesLayerOptions extends LayerOptions {
    }

    private Activity activity;
    private FramesLayer layer;
    private AnimationBarView bar;

    @Before
    public void setUp() {
        // Integer division then multiplication rounds down to a ten-minute mark, e.g. 12:37:15
        // becomes 12:30:00, so the frames run from 11:30 to 12:30.
        long newest = System.currentTimeMillis() / TEN_MINUTES * TEN_MINUTES;
        // FRAMES is static and outlives a test, so it is emptied before refilling.
        FRAMES.clear();
        // Oldest first: i = 6 gives newest minus one hour and i = 0 gives newest, so FRAMES.get(3)
        // is thirty minutes before the newest.
        for (int i = 6; i >= 0; i--) {
            FRAMES.add(new Date(newest - i * TEN_MINUTES));
        }

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView mapView = new MapView(activity);
        activity.setContentView(mapView);
        // A one-element array, because the lambda below may only capture effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(googleMap -> map[0] = googleMap);
        // getMapAsync delivers its callback through the main looper; without this idle map[0]
        // would still be null when WeatherMap is built.
        shadowOf(Looper.getMainLooper()).idle();

        WeatherMap weatherMap = new WeatherMap(activity, map[0]);
        // Keeps the FramesLayer instance the map returns, so its shown list and cancel count are
        // the ones the bar drives.
        layer = weatherMap.addLayer(FramesLayer.class, new FramesLayerOptions());

        bar = new AnimationBarView(activity, new AnimationBar(weatherMap));
        // The bar replaces the MapView on screen, but the WeatherMap it wraps still holds the
        // GoogleMap already obtained.
        activity.setContentView(bar);
    }

    /**
     * Generic, so callers can assign the result to SeekBar or TextView without a cast.
     */
    private <T extends View> T find(int id) {
        return bar.findViewById(id);
    }

    @Test
    public void buttonsAndSeekBarDriveTheAnimation() throws Exception {
        View state = find(R.id.vw_animationbar_state_button);
        SeekBar seekBar = find(R.id.vw_animationbar_progress_seekbar);
        TextView info = find(R.id.vw_animationbar_info);
        // Before anything plays, the seek bar is hidden.
        assertEquals(View.INVISIBLE, seekBar.getVisibility());

        // Play: once the frames are loaded the bar plays through them.
        state.performClick();
        // Waits until the button shows playing and more than three frames have been shown, so the
        // bar has moved on through several frames rather than only the first.
        idleUntil(Duration.ofMillis(100), () -> state.isSelected() && layer.shown.size() > 3);
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        assertEquals(View.VISIBLE, info.getVisibility());
        // The frame on screen must be one of the loaded times.
        assertTrue(FRAMES.contains(layer.shown.get(layer.shown.size() - 1)));

        // Pause.
        state.performClick();
        // Pausing clears the selection straight away, while the seek bar stays visible to show the
        // position.
        assertFalse(state.isSelected());
        assertEquals(View.VISIBLE, seekBar.getVisibility());

        // Seeking to the middle shows the middle frame and its time.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        listener.onProgressChanged(seekBar, 50, true);
        Date middle = FRAMES.get(3);
        // Progress 50 is expected to land on FRAMES.get(3), the fourth of seven frames.
        assertEquals(middle, layer.shown.get(layer.shown.size() - 1));
        // The label uses "h:mm aa" in the US locale, for example "12:30 PM". Both sides format in
        // the JVM's default time zone.
        assertEquals(new SimpleDateFormat("h:mm aa", Locale.US).format(middle), info.getText().toString());
        assertEquals(50, seekBar.getProgress());
        // Seeking leaves the animation paused.
        assertFalse(state.isSelected());

        // Now: the animation stops and the map goes back to the newest data.
        find(R.id.vw_animationbar_now_button).performClick();
        // Now cancels the animation exactly once, hides the seek bar and puts its progress back to
        // 0.
        assertEquals(1, layer.cancelled);
        assertEquals(View.INVISIBLE, seekBar.getVisibility());
        assertEquals(0, seekBar.getProgress());
        assertFalse(state.isSelected());
    }
}
