package com.sybemex.forecastsdk.ui.maps;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.StormVectors.StormVector;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Map.Layers.Earthquakes.EarthquakesLayer;
import com.bradanor.velocityweather.Map.Layers.Earthquakes.EarthquakesLayerOptions;
import com.bradanor.velocityweather.Map.Layers.LightningStrikes.LightningStrikesLayer;
import com.bradanor.velocityweather.Map.Layers.LightningStrikes.LightningStrikesLayerOptions;
import com.bradanor.velocityweather.Map.Layers.NWSAlertPolygons.AlertPolygonsLayer;
import com.bradanor.velocityweather.Map.Layers.NWSAlertPolygons.AlertPolygonsLayerOptions;
import com.bradanor.velocityweather.Map.Layers.NWSWatchesWarnings.WatchesWarningsLayer;
import com.bradanor.velocityweather.Map.Layers.NWSWatchesWarnings.WatchesWarningsLayerOptions;
import com.bradanor.velocityweather.Map.Layers.Sensors.Basic.BasicSensorsLayer;
import com.bradanor.velocityweather.Map.Layers.Sensors.Basic.BasicSensorsLayerOptions;
import com.bradanor.velocityweather.Map.Layers.SpaghettiPlots.SpaghettiPlotLayer;
import com.bradanor.velocityweather.Map.Layers.SpaghettiPlots.SpaghettiPlotLayerOptions;
import com.bradanor.velocityweather.Map.Layers.StormVectors.Baron.BaronStormVectorsLayer;
import com.bradanor.velocityweather.Map.Layers.StormVectors.Baron.BaronStormVectorsLayerOptions;
import com.bradanor.velocityweather.Map.Layers.StormVectors.NWS.NWSStormVectorsLayer;
import com.bradanor.velocityweather.Map.Layers.StormVectors.NWS.NWSStormVectorsLayerOptions;
import com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileProductLayer;
import com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileProductLayerOptions;
import com.bradanor.velocityweather.Map.Layers.TropicalCyclones.TropicalCycloneLayer;
import com.bradanor.velocityweather.Map.Layers.TropicalCyclones.TropicalCycloneLayerOptions;
import com.bradanor.velocityweather.Map.WeatherMap;
import com.bradanor.velocityweather.UI.StormVectors.StormVectorInfoLayout;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.sybemex.forecastsdk.R;

import java.util.Date;

/**
 * Keeps the parsed product table and the current map selection (primary overlay, secondary ids,
 * transparency) so it can be replayed after the config reloads. It also maps product codes to map
 * layer types.
 */
public class MapProductController {

    /**
     * These codes are matched against MapProductEntry.code. BUOYS, HURRICANE_HUNTER and
     * ADVANCED_SENSORS have no case below, so setOtherProduct adds them as tile product layers.
     */
    public static final String LIGHTNING_STRIKES = "lightning_strikes";
    public static final String BUOYS = "buoys";
    public static final String HURRICANE_HUNTER = "hurricane_hunter";
    public static final String NHC_TRACK = "tropical_cyclones";
    public static final String BASIC_SENSORS = "sensor_basic";
    public static final String ADVANCED_SENSORS = "sensor_advanced";
    public static final String WATCHES_AND_WARNINGS = "alert-all";
    public static final String SPAGHETTI_PLOTS = "spaghetti_plots";
    public static final String POLYGON_ALERTS = "alert-poly";
    public static final String BARON_STORM_VECTORS = "baron_storm_vectors";
    public static final String EARTHQUAKES = "earthquakes";
    public static final String NWS_STORM_VECTORS = "nws_storm_vectors";

    public int resolutionBias = 50;
    public int transparencyBias = 50;

    /**
     * -1 means nothing has been selected yet; updateSelectedProduct does nothing in that state.
     */
    protected int displayedOverlay = -1;
    protected int[] displayedSevere = new int[0];
    protected String selectedProductName;

    protected ProductEntryTable displayProductsTable;

    private Context context;
    private Date lastTimeUpdatedProductConfig;

    public MapProductController(Context context) {
        this.context = context;

        displayedOverlay = -1;
        displayedSevere = new int[0];
        MapProductParser parser = new MapProductParser();
        // Stamped at load so updateProductConfig waits more than 10 seconds before parsing again.
        lastTimeUpdatedProductConfig = new java.util.Date();
        displayProductsTable = parser.getProductConfig(context);
    }

    /**
     * Helper method to add a layer of the given type to the map
     *
     * @param map     the map
     * @param type    layer type
     * @param options the layer options
     * @param <T>     generic object of layer type
     * @param <TOp>   layer options type
     * @return returns a layer
     */
    private <T extends Layer, TOp extends LayerOptions> T addLayer(WeatherMap map, Class<T> type, TOp options) {
        return map.addLayer(type, options);
    }

    /**
     * Helper Function to add the Baron storm vectors layer
     *
     * @param map weather Map
     */
    private void addBaronStormVectors(WeatherMap map) {
        BaronStormVectorsLayer polygons = addLayer(map, BaronStormVectorsLayer.class, new BaronStormVectorsLayerOptions());
        polygons.setUseInfoWindow(true);
        // A tap on a storm vector info window opens the full-screen dialog from showStandardInfo.
        polygons.setOnStormVectorInfowWindowClickListener(stormVector -> MapProductController.this.showStandardInfo(stormVector));
    }

    /**
     * Helper method for adding a NWS storm vectors layer that shows the standard info
     *
     * @param map weather Map
     */
    private void addNWSStormVectors(WeatherMap map) {
        NWSStormVectorsLayer polygons = addLayer(map, NWSStormVectorsLayer.class, new NWSStormVectorsLayerOptions());
        polygons.setUseInfoWindow(true);
        polygons.setOnStormVectorInfowWindowClickListener(stormVector -> MapProductController.this.showStandardInfo(stormVector));
    }

    /**
     * Helper method to remove all layers of the given type from the map
     *
     * @param map   the map
     * @param type  layer type
     * @param <T>   generic object of layer type
     */
    private <T extends Layer> void removeLayersByType(WeatherMap map, Class<T> type) {
        map.removeLayersByType(type);
    }

    /**
     * Helper function to remove the layers belonging to the given product
     *
     * @param map     the map
     * @param product the product code
     */
    private void removeOtherProduct(WeatherMap map, @NonNull String product) {
        Preconditions.checkNotNull(product, "product cannot be null");

        // Only codes with a dedicated layer type are removed here; other codes do nothing. Their
        // tile layers are cleared by the TileProductLayer removal in selectProduct.
        switch (product) {
            case BASIC_SENSORS:
                removeLayersByType(map, BasicSensorsLayer.class);
                break;
            case SPAGHETTI_PLOTS:
                removeLayersByType(map, SpaghettiPlotLayer.class);
                break;
            case NHC_TRACK:
                removeLayersByType(map, TropicalCycloneLayer.class);
                break;
            case LIGHTNING_STRIKES:
                removeLayersByType(map, LightningStrikesLayer.class);
                break;
            case POLYGON_ALERTS:
                removeLayersByType(map, AlertPolygonsLayer.class);
                break;
            case WATCHES_AND_WARNINGS:
                removeLayersByType(map, WatchesWarningsLayer.class);
                break;
            case BARON_STORM_VECTORS:
                removeLayersByType(map, BaronStormVectorsLayer.class);
                break;
            case NWS_STORM_VECTORS:
                removeLayersByType(map, NWSStormVectorsLayer.class);
                break;
            case EARTHQUAKES:
                removeLayersByType(map, EarthquakesLayer.class);
                break;
        }
    }

    /**
     * Helper method to remove the layers of all other products
     */
    private void removeOtherProducts(WeatherMap map) {
        removeOtherProduct(map, LIGHTNING_STRIKES);
        // This also clears the AlertPolygonsLayer that WATCHES_AND_WARNINGS adds, because the
        // WATCHES_AND_WARNINGS case below removes only WatchesWarningsLayer.
        removeOtherProduct(map, POLYGON_ALERTS);
        removeOtherProduct(map, WATCHES_AND_WARNINGS);
        removeOtherProduct(map, BARON_STORM_VECTORS);
        removeOtherProduct(map, BASIC_SENSORS);
        removeOtherProduct(map, NHC_TRACK);
        removeOtherProduct(map, SPAGHETTI_PLOTS);
        removeOtherProduct(map, NWS_STORM_VECTORS);
        removeOtherProduct(map, EARTHQUAKES);
    }

    /**
     * Helper Method to replace the other product layers with the layers for the given entries
     */
    private void setOtherProduct(WeatherMap map, MapProductEntry[] otherProductName, boolean animated) {

        // Clearing every known secondary layer first means reselecting never stacks duplicates.
        // Secondary tile layers must already be gone (selectProduct removes them) before the loop
        // adds them back.
        this.removeOtherProducts(map);

        // A null list only clears the secondary layers.
        if (otherProductName == null) {
            return;
        }

        for (int i = 0; i < otherProductName.length; i++) {
            MapProductEntry entry = otherProductName[i];
            // Null slots come from ids that are not in the table; they are skipped.
            if (entry == null) {
                continue;
            }

            switch (entry.code) {
                case BASIC_SENSORS:
                    BasicSensorsLayer sensors = addLayer(map, BasicSensorsLayer.class, new BasicSensorsLayerOptions());
                    sensors.setUseInfoWindow(true);
                    break;
                case SPAGHETTI_PLOTS:
                    addLayer(map, SpaghettiPlotLayer.class, new SpaghettiPlotLayerOptions());
                    break;
                case NHC_TRACK:
                    TropicalCycloneLayer tropical = addLayer(map, TropicalCycloneLayer.class, new TropicalCycloneLayerOptions());
                    tropical.setUseInfoWindow(true);
                    break;
                case LIGHTNING_STRIKES:
                    addLayer(map, LightningStrikesLayer.class, new LightningStrikesLayerOptions());
                    break;
                // This product is drawn with two layers; both are removed by removeOtherProducts.
                case WATCHES_AND_WARNINGS:
                    addLayer(map, AlertPolygonsLayer.class, new AlertPolygonsLayerOptions());
                    addLayer(map, WatchesWarningsLayer.class, new WatchesWarningsLayerOptions());
                    break;
                case BARON_STORM_VECTORS:
                    addBaronStormVectors(map);
                    break;
                case NWS_STORM_VECTORS:
                    addNWSStormVectors(map);
                    break;
                case EARTHQUAKES:
                    final String EARTHQUAKE_FILTER = context.getString(R.string.EarthquakeFilter);
                    // An empty EarthquakeFilter resource means a minimum magnitude of 3.0. A
                    // non-numeric value makes Float.parseFloat throw.
                    final float minMagnitude = EARTHQUAKE_FILTER.isEmpty() ? 3.0f : Float.parseFloat(EARTHQUAKE_FILTER);
                    EarthquakesLayer tremours = addLayer(map, EarthquakesLayer.class, new EarthquakesLayerOptions());
                    tremours.setMaxAge(36);
                    tremours.setMinMagnintude(minMagnitude);
                    tremours.setUseInfoWindow(true);
                    break;
                // The zIndex of 0.1 keeps secondary tile products under the primary overlay, which
                // is drawn at 0.8.
                default:
                    // it is assumed an unknown product type must
                    // be a Tile product.
                    TileProductLayerOptions options = new TileProductLayerOptions(entry.code,
                            entry.config, 1)
                            .animated(false)
                            .zIndex(0.1f);
                    addLayer(map, TileProductLayer.class, options );
                    break;
            }
        }
    }

    /**
     * Helper method to show storm vector info
     *
     * @param stormVector the storm vector
     */
    private void showStandardInfo(StormVector stormVector) {
        StormVectorInfoLayout infoLayout = new StormVectorInfoLayout(context);
        infoLayout.setStormVector(stormVector);

        infoLayout.setTitle(stormVector.getTitle());

        // Full-screen light theme with the title bar removed, so only the info layout is shown.
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(infoLayout);

        dialog.setOnDismissListener(DialogInterface::dismiss);
        dialog.show();
    }

    /**
     * Method to build a bundle for map layers to pass to the activity
     *
     * @return a bundle
     */
    public Bundle buildBundleForMapLayersActivity() {

        // These keys are read by the map layers activity and must match its names.
        // "selectedSevereArray" may be null if selectProduct stored a null array.
        Bundle overlayListInfo = new Bundle();
        overlayListInfo.putParcelableArray("overlays", displayProductsTable.getOverlayOptions());
        overlayListInfo.putInt("selectedOverlay", displayedOverlay);
        overlayListInfo.putParcelableArray("severe", displayProductsTable.getSevereOptions());
        overlayListInfo.putIntArray("selectedSevereArray", displayedSevere);

        return overlayListInfo;
    }

    /**
     * While nothing is selected, this looks up id -1.
     */
    MapProductEntry getDisplayedProduct() {
        return displayProductsTable.get(displayedOverlay);
    }

    /**
     * Obtain the product id for the given product name.
     *
     * @param productName name to get product id for
     * @return the product id
     */
    public int getPrimaryProductIDForName(String productName) {
        return displayProductsTable.findOverlay(productName);
    }

    /**
     * Obtain the product name for the given product id.
     *
     * @param productID a primary product ID
     * @return the product name for the given product id
     */
    public String getProductNameForID(int productID) {
        return displayProductsTable.getProductName(productID);
    }

    /**
     * Obtain the product id for the given product name.
     *
     * @param productName name to get product id for
     * @return the product id
     */
    public int getSecondaryProductIDForName(String productName) {
        return displayProductsTable.findSevere(productName);
    }

    /**
     * Select a new Forecaster Overlay product to display on map.
     *
     * @param controller             controller for the weather map
     * @param selectedOverlay        the primary product to select
     * @param selectedSevereOverlays the secondary product to select
     * @param transparency           the transparency bias to change to
     * @param resolution             the resolution bias (not applied)
     * @param setCenter              whether or not setCenter should be performed
     * @param animated               flag passed on to the secondary products
     */
    void selectProduct(MapController controller, int selectedOverlay, int[] selectedSevereOverlays,
                       int transparency, int resolution, boolean setCenter, boolean animated) {

        // Without a map, no layers or selection fields change.
        if (!controller.isMapAvailable()) {
            return;
        }

        WeatherMap map = controller.getMap();
        // This removes every tile layer, including tile-based secondary products; setOtherProduct
        // re-adds those.
        map.removeLayersByType(TileProductLayer.class);

        MapProductEntry displayProduct = displayProductsTable.get(selectedOverlay);
        // The array is indexed like selectedSevereOverlays. Ids missing from the table leave null
        // slots, which setOtherProduct skips.
        MapProductEntry[] overlays = selectedSevereOverlays == null ? new MapProductEntry[]{} : new MapProductEntry[selectedSevereOverlays.length];

        if(selectedSevereOverlays != null) {
            for (int i = 0; i < selectedSevereOverlays.length; i++) {
                int overlayId = selectedSevereOverlays[i];
                overlays[i] = displayProductsTable.get(overlayId);
            }
        }

        // An unknown primary id returns after the tile layers were removed. The other secondary
        // layers and the stored selection are left as they were.
        if (displayProduct == null) {
            return;
        }

        // -1 means use the transparency configured for the product.
        if (transparency == -1) {
            transparency = displayProduct.transparency;
        }

        // Transparency is a percentage and opacity its complement: 35 gives 0.65.
        final float transparencyValue = 1.0f - transparency / 100.0f;


        // Frame spacing in minutes: an interval of 300 seconds gives 5.0. A missing or zero
        // interval falls back to 5 minutes.
        float deltaTime;
        if (displayProduct.deltaSeconds > 0) {
            deltaTime = displayProduct.deltaSeconds / 60f;
        } else {
            deltaTime = 5.0f;
        }

        // Future frames take precedence. The parser defaults them to 5, so the past branch is
        // reached only when "frames" sets future to 0.
        if (displayProduct.futureFrames > 0) {
            TileProductLayerOptions options = new TileProductLayerOptions(displayProduct.code, displayProduct.config, deltaTime)
                    .opacity(transparencyValue)
                    .zIndex(0.8f)
                    .maxAge(displayProduct.futureFrames);
            map.addLayer(TileProductLayer.class, options);
        } else if (displayProduct.pastFrames > 0) {
            // Past span in hours, rounded, never below 1. For example, 24 frames × 5 min = 120 min
            // gives 2, and 4 × 5 = 20 min rounds to 0, then is raised to 1.
            int maxAge = Math.round(displayProduct.pastFrames * deltaTime / 60f);
            if (maxAge < 1)
                maxAge = 1;

            TileProductLayerOptions options = new TileProductLayerOptions(displayProduct.code, displayProduct.config, deltaTime)
                    .opacity(transparencyValue)
                    .zIndex(0.8f)
                    .maxAge(maxAge)
                    .instancesLimit(displayProduct.pastFrames);
            map.addLayer(TileProductLayer.class, options);
        } else {
            TileProductLayerOptions options = new TileProductLayerOptions(displayProduct.code, displayProduct.config, deltaTime)
                    .opacity(transparencyValue)
                    .zIndex(0.8f)
                    .maxAge(1)
                    .instancesLimit(100);
            map.addLayer(TileProductLayer.class, options);
        }

        setOtherProduct(map, overlays, animated);

        // -1000 is the parser's "no autocenter" marker. The map pans when setCenter is true and
        // both coordinates are set.
        if (setCenter && (displayProduct.panLat != -1000.0 && displayProduct.panLon != -1000.0)) {
            controller.panToLocation(displayProduct.panLat, displayProduct.panLon, displayProduct.zoomLevel);
        }

        selectedProductName = displayProduct.displayName;

        // Selection state is saved only after a successful apply, so updateSelectedProduct can
        // replay it.
        displayedOverlay = selectedOverlay;
        // The caller's array reference is kept as is.
        displayedSevere = selectedSevereOverlays;
        // The resolved transparency is stored, so a replay with -1 input reuses the product value
        // rather than asking again.
        transparencyBias = transparency;
    }

    /**
     * Re-parses the config at most once per 10 seconds and returns true when it did. Ids come from
     * entry order, so a changed config can map displayedOverlay to a different product.
     */
    boolean updateProductConfig() {
        // Whole seconds, truncated.
        int stale_secs = (int) ((System.currentTimeMillis() - lastTimeUpdatedProductConfig.getTime()) / 1000.0);
        if (stale_secs > 10) {
            lastTimeUpdatedProductConfig = new java.util.Date();

            MapProductParser parser = new MapProductParser();
            displayProductsTable = parser.getProductConfig(this.context);

            return true;
        }

        return false;
    }

    /**
     * Reapplies the stored selection; does nothing before the first successful selectProduct.
     */
    void updateSelectedProduct(MapController controller, boolean setCenter) {
        if (displayedOverlay != -1) {
            selectProduct(controller, displayedOverlay, displayedSevere, transparencyBias, resolutionBias, setCenter, false);
        }
    }
}
