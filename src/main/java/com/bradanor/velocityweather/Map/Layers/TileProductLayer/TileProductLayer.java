/*
 * Shows a tile product as Google Maps tile overlays whose tile URLs come from APITiles. onCreate
 * asks for the single newest instance and adds an overlay for it. onDestroy cancels that request
 * if it is still pending and removes every overlay. The animation methods depend on each other's
 * state: startAnimation builds overlays from the instances that loadFrames stored, and showFrame
 * and isFrameExist read those overlays. cancelAnimation drops them and shows the newest overlay
 * again.
 */
package com.bradanor.velocityweather.Map.Layers.TileProductLayer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Core.Methods.APITiles;
import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.ProductInstance;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Map.Animation.Animation;
import com.bradanor.velocityweather.Map.Animation.FrameLoadCallback;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Utilities.Log;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.bradanor.velocityweather.Utilities.ProductInstanceHelper;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A tile product on the map: the data API's tile images of its newest instance. An animated layer
 * takes part in the map's animation, with one overlay per instance, of which it shows the one
 * nearest each frame's time.
 */
public class TileProductLayer extends Layer implements Animation {
    /**
     * Tile edge in pixels, given to UrlTileProvider as both width and height.
     */
    private static final int TILE_SIZE = 256;

    private final APITiles tiles = VelocityWeatherAPI.tiles();
    private TileProductLayerOptions options;
    /**
     * The pending newest-instance request; both callbacks set it to null, so onDestroy cancels it
     * only while it is still in flight.
     */
    private TextProductRequest<APIList<ProductInstance>> request;
    private TileOverlay newestOverlay;

    /** The instances loadFrames reported, and an overlay for each once the animation starts. */
    private volatile List<ProductInstance> instances = new ArrayList<>();
    /**
     * Keeps insertion order, so the frames stay in the order of loadFrames' response, and nearest
     * hands them to ProductInstanceHelper in that order.
     */
    private final Map<ProductInstance, TileOverlay> frames = new LinkedHashMap<>();

    @Override
    protected void onCreate(LayerOptions layerOptions) {
        // Every other method reads options, so onCreate must run before any of them.
        options = Preconditions.checkInstanceOf(layerOptions, TileProductLayerOptions.class);

        // The newest instance, however old; maxAge bounds the animation's frames.
        request = tiles.getProductInstances(options.productCode, options.config, 0, 1);
        request.executeAsync(new UIThreadAPICallback<APIList<ProductInstance>>() {
            @Override
            public void onResponse(@NonNull APIList<ProductInstance> response) {
                // Clearing request first means a later onDestroy will not cancel a request that
                // has already finished.
                request = null;
                // Hidden while an animation shows its frames.
                newestOverlay = addOverlay(response.get(0), frames.isEmpty());
            }

            @Override
            public void onError(@NonNull Error error) {
                request = null;
                Log.e("TileProductLayer " + options.productCode + ": " + error.getMessage());
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (request != null) {
            request.cancel();
            request = null;
        }
        if (newestOverlay != null) {
            newestOverlay.remove();
            newestOverlay = null;
        }
        removeFrames();
    }

    @NonNull
    private TileOverlay addOverlay(@NonNull final ProductInstance instance, boolean visible) {
        // Each overlay is bound to one instance: its provider builds every tile's URL from the
        // product code, the config, that instance and the tile's x, y and zoom. Transparency is 1
        // minus opacity, so an opacity of 0.75 gives a transparency of 0.25.
        return getGoogleMap().addTileOverlay(new TileOverlayOptions()
                .tileProvider(new UrlTileProvider(TILE_SIZE, TILE_SIZE) {
                    @Override
                    public URL getTileUrl(int x, int y, int zoom) {
                        try {
                            return new URL(tiles.getTileUrl(options.productCode, options.config, instance, x, y, zoom));
                        } catch (MalformedURLException e) {
                            // A null URL makes the provider supply no tile at that position rather
                            // than fail the whole overlay.
                            return null;
                        }
                    }
                })
                .zIndex(getZIndex())
                .transparency(1 - options.opacity)
                .visible(visible));
    }

    private void removeFrames() {
        for (TileOverlay overlay : frames.values()) {
            overlay.remove();
        }
        // After this, nearest finds no frames and returns null until startAnimation runs again.
        frames.clear();
    }

    /** The instance with a frame nearest the time; null when not animated or there is none. */
    @Nullable
    private ProductInstance nearest(@NonNull Date time) {
        if (!options.animated || frames.isEmpty()) {
            return null;
        }
        // Copies the keys into a new list on every call, in insertion order, and lets the helper
        // choose using the frame step.
        return ProductInstanceHelper.getNearest(new ArrayList<>(frames.keySet()), time, options.frameStepMinutes);
    }

    // region Animation

    /** Forgets the instances of an earlier run. */
    @Override
    public void prepareAnimation() {
        instances = new ArrayList<>();
    }

    /** The times of the product's instances; none when the layer is not animated. */
    @Override
    public void loadFrames(@NonNull final FrameLoadCallback callback) {
        if (!options.animated) {
            callback.onFramesLoaded(Collections.emptyList());
            return;
        }
        // Not cancelled: the controller waits for the callback.
        tiles.getProductInstances(options.productCode, options.config, options.maxAge, options.instancesLimit)
                .executeAsync(new APICallback<APIList<ProductInstance>>() {
                    @Override
                    public void onResponse(@NonNull APIList<ProductInstance> response) {
                        // The times follow the response order, the same order as the instances
                        // saved for startAnimation, so each time is the date of the instance at
                        // the same position.
                        List<Date> times = new ArrayList<>();
                        for (ProductInstance instance : response) {
                            times.add(instance.date);
                        }
                        // instances is stored before the callback runs. Because the field is
                        // volatile, startAnimation sees this write from the callback whatever
                        // thread it runs on.
                        instances = response.asList();
                        callback.onFramesLoaded(times);
                    }

                    @Override
                    public void onError(@NonNull Error error) {
                        Log.e("TileProductLayer " + options.productCode + ": " + error.getMessage());
                        // instances is left untouched, so a failed load after prepareAnimation
                        // leaves the empty list, and startAnimation then builds no frames.
                        callback.onFramesFailed();
                    }
                });
    }

    /** Makes a hidden overlay for each instance loaded. */
    @Override
    public void startAnimation() {
        // Removing the old frames first means a repeated start does not leave overlays from an
        // earlier run on the map.
        removeFrames();
        for (ProductInstance instance : instances) {
            frames.put(instance, addOverlay(instance, false));
        }
    }

    /** A time with no instance near it has nothing to wait for. */
    @Override
    public boolean isFrameExist(@NonNull Date time) {
        ProductInstance instance = nearest(time);
        // Returns true when nearest finds nothing, that is, when the layer is not animated or
        // startAnimation has built no frames.
        return instance == null || frames.containsKey(instance);
    }

    /** Shows only the overlay of the instance nearest the time. */
    @Override
    public void showFrame(@NonNull Date time) {
        if (!options.animated) {
            return;
        }
        ProductInstance instance = nearest(time);
        for (Map.Entry<ProductInstance, TileOverlay> frame : frames.entrySet()) {
            // When no instance is found every frame is hidden. The newest overlay is hidden either
            // way, so in that case nothing of this layer shows.
            frame.getValue().setVisible(frame.getKey().equals(instance));
        }
        if (newestOverlay != null) {
            newestOverlay.setVisible(false);
        }
    }

    /** Drops the frames and shows the newest instance again. */
    @Override
    public void cancelAnimation() {
        removeFrames();
        // newestOverlay is still null while onCreate's request is pending; its callback then adds
        // the overlay as visible, because frames is empty by then.
        if (newestOverlay != null) {
            newestOverlay.setVisible(true);
        }
    }

    @Override
    public float getTimestep() {
        // The same value that nearest passes to ProductInstanceHelper.
        return options.frameStepMinutes;
    }

    // endregion
}
