/*
 * Puts weather layers on a GoogleMap and passes the map's events on to them. Each layer is made by
 * reflection and added to an ordered list, then attached with its options. The map's camera-idle,
 * marker-click and info-window-click listeners walk that list in the order the layers were added.
 * Layers that implement Animation are handed to an animation controller when it asks. Removing a
 * layer takes it out of the list before calling its onDestroy.
 */
package com.bradanor.velocityweather.Map;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Map.Animation.Animation;
import com.bradanor.velocityweather.Map.Animation.AnimationController;
import com.bradanor.velocityweather.Map.Animation.AnimationControllerDataSource;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * A GoogleMap with weather layers on it. It hands camera moves and marker taps to the layers, and
 * its animated layers to the animation controller.
 */
public class WeatherMap implements AnimationControllerDataSource {
    /**
     * Only stored; it is handed out through getContext.
     */
    private final Context context;
    private final GoogleMap googleMap;
    /**
     * Order of addition, which is also the order events and animations are handed out in.
     */
    private final List<Layer> layers = new ArrayList<>();

    public WeatherMap(@NonNull Context context, @NonNull GoogleMap googleMap) {
        this.context = context;
        this.googleMap = Preconditions.checkNotNull(googleMap, "googleMap cannot be null");
        googleMap.setOnCameraIdleListener(() -> {
            // Each listener walks a copy of the list, so a layer may add or remove layers while it
            // handles an event without breaking the loop.
            for (Layer layer : new ArrayList<>(layers)) {
                layer.onCameraIdle();
            }
        });
        googleMap.setOnMarkerClickListener(marker -> {
            for (Layer layer : new ArrayList<>(layers)) {
                // The first layer that returns true takes the tap and the later layers never see
                // it. If no layer takes it, false lets the map do its default handling.
                if (layer.onMarkerClick(marker)) {
                    return true;
                }
            }
            return false;
        });
        googleMap.setOnInfoWindowClickListener(marker -> {
            // Every layer hears every info-window tap; none can stop the others from seeing it.
            for (Layer layer : new ArrayList<>(layers)) {
                layer.onInfoWindowClick(marker);
            }
        });
    }

    public Context getContext() {
        return context;
    }

    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    /**
     * Makes a layer of the type with the options and puts it on the map.
     */
    public <T extends Layer, O extends LayerOptions> T addLayer(@NonNull Class<T> type, @NonNull O options) {
        T layer;
        try {
            // A type with no reachable no-argument constructor, or one that is abstract, fails
            // here and becomes an IllegalArgumentException before anything is added.
            layer = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("A layer needs a public no-argument constructor: " + type, e);
        }
        // The layer is in the list before attach runs, so events raised during attach already
        // reach it.
        layers.add(layer);
        layer.attach(this, options);
        return layer;
    }

    /** Takes every layer of the type, or of its subtypes, off the map. */
    public <T extends Layer> void removeLayersByType(@NonNull Class<T> type) {
        // Walks a copy because it removes from the live list while looping; isInstance also
        // matches subclasses of type.
        for (Layer layer : new ArrayList<>(layers)) {
            if (type.isInstance(layer)) {
                layers.remove(layer);
                layer.onDestroy();
            }
        }
    }

    /** The layers that animate. */
    @Override
    public List<Animation> getAnimations(AnimationController controller) {
        // A new list on every call, built in the order the layers were added.
        List<Animation> animations = new ArrayList<>();
        for (Layer layer : layers) {
            if (layer instanceof Animation) {
                animations.add((Animation) layer);
            }
        }
        return animations;
    }
}
