/*
 * Asks the API for the earthquakes in the visible bounds that are no older than maxAge hours and
 * at least minMagnitude, and draws each as a dot marker centred on its coordinate. The filters are
 * part of the request, so changing either one through its setter fetches again.
 */
package com.bradanor.velocityweather.Map.Layers.Earthquakes;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.Earthquakes.Earthquake;
import com.bradanor.velocityweather.Core.Models.Earthquakes.EarthquakeArray;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Map.Layers.DataLayer;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

/**
 * The recent earthquakes in view, each a dot that grows with the magnitude and is red within the
 * last hour, orange within the last day and yellow before that.
 */
public class EarthquakesLayer extends DataLayer<EarthquakeArray> {
    /**
     * An hour in milliseconds, to compare with ages taken from currentTimeMillis.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private int maxAge = 24;
    private float minMagnitude = 0;

    /**
     * Shows the earthquakes of the last maxAge hours (24 at first); a change fetches them again.
     */
    public void setMaxAge(int maxAge) {
        if (this.maxAge != maxAge) {
            this.maxAge = maxAge;
            refresh();
        }
    }

    /**
     * Shows the earthquakes of at least this magnitude (all at first); a change fetches them again.
     */
    public void setMinMagnintude(float minMagnitude) {
        if (this.minMagnitude != minMagnitude) {
            this.minMagnitude = minMagnitude;
            refresh();
        }
    }

    @NonNull
    @Override
    protected TextProductRequest<EarthquakeArray> buildRequest(@NonNull LatLngBounds bounds) {
        return VelocityWeatherAPI.earthquakes().getEarthquakes(bounds, maxAge, minMagnitude);
    }

    @Override
    protected void draw(@NonNull EarthquakeArray earthquakes) {
        long now = System.currentTimeMillis();
        for (Earthquake earthquake : earthquakes) {
            // An earthquake without a time counts as oldest and is drawn yellow. One timed after
            // now has a negative age and is drawn red.
            long age = earthquake.time == null ? Long.MAX_VALUE : now - earthquake.time.getTime();
            // Ages of 30 minutes, 5 hours and 30 hours give red, orange and yellow.
            int color = age < HOUR ? 0xFFFF0000 : age < 24 * HOUR ? 0xFFFF8C00 : 0xFFFFD700;

            MarkerOptions options = new MarkerOptions()
                    .position(earthquake.coordinate)
                    .anchor(.5f, .5f)
                    .icon(dotIcon(6 + 3 * (float) Math.max(0, earthquake.magnitude), color))
                    .zIndex(getZIndex());
            if (useInfoWindow) {
                // Locale.US keeps the decimal point, so 4.27 shows as "M 4.3" in any locale.
                options.title(String.format(Locale.US, "M %.1f", earthquake.magnitude))
                        .snippet(earthquake.place);
            }
            addMarker(options);
        }
    }
}
