/*
 * Asks the API for the strikes in the visible bounds and draws each as a 7 dp dot centred on it,
 * coloured by its age at the time of drawing. The three icons are made once per draw and shared by
 * every marker, rather than one bitmap per strike.
 */
package com.bradanor.velocityweather.Map.Layers.LightningStrikes;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.Lightning.LightningStrike;
import com.bradanor.velocityweather.Core.Models.Lightning.LightningStrikeArray;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Map.Layers.DataLayer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The lightning strikes in view, each a small dot: white within the last 5 minutes, yellow within
 * 15 and orange before that.
 */
public class LightningStrikesLayer extends DataLayer<LightningStrikeArray> {
    /**
     * A minute in milliseconds, to compare with strike ages.
     */
    private static final long MINUTE = 60 * 1000L;

    @NonNull
    @Override
    protected TextProductRequest<LightningStrikeArray> buildRequest(@NonNull LatLngBounds bounds) {
        return VelocityWeatherAPI.lightning().getLightningStrikes(bounds);
    }

    @Override
    protected void draw(@NonNull LightningStrikeArray strikes) {
        BitmapDescriptor newest = dotIcon(7, 0xFFFFFFFF);
        BitmapDescriptor recent = dotIcon(7, 0xFFFFFF00);
        BitmapDescriptor older = dotIcon(7, 0xFFFF8C00);

        long now = System.currentTimeMillis();
        for (LightningStrike strike : strikes) {
            long age = now - strike.time.getTime();
            addMarker(new MarkerOptions()
                    .position(strike.coordinate)
                    .anchor(.5f, .5f)
                    .icon(age < 5 * MINUTE ? newest : age < 15 * MINUTE ? recent : older)
                    .zIndex(getZIndex()));
        }
    }
}
