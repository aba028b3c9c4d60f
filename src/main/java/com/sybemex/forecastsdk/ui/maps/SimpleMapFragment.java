/*
 * Wires a MapController and a MapProductController to a layout. onCreateView hides the controls
 * when asked, starts the MapView and asks for the map. Once the map is ready, onWeatherMapReady
 * builds the animation bar, centers on any pending location, applies the default product if
 * requested, and only then enables the layers button. A layer pick, or a config refresh on resume,
 * stops the animation, reapplies the selection, and updates the legends and playback through
 * productsChanged. The two flags live in the arguments and so survive recreation;
 * useDefaultRadarProduct and the location do not.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradanor.velocityweather.Map.WeatherMap;
import com.bradanor.velocityweather.UI.Animation.AnimationBar;
import com.bradanor.velocityweather.UI.Animation.AnimationBarView;
import com.bradanor.velocityweather.UI.LegendsBar.LegendsBarView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.ui.maps.MapLayerSelectionDialog.MapOverlayOption;

import java.util.ArrayList;
import java.util.List;

/**
 * A weather map with the products MapProductController puts on it. With controls it has the
 * animation bar, the legends of the products shown and a button to pick the layers; without, as
 * on a home tile, it shows the map alone. An animated map plays the products' loop by itself.
 */
public class SimpleMapFragment extends Fragment implements MapLayerSelectionDialog.OnLayersSelectedListener {
    private static final String ARG_SHOW_CONTROLS = "showControls";
    private static final String ARG_ANIMATE = "animate";
    private static final String LAYERS_DIALOG_TAG = "mapLayers";
    /** The zoom level the map takes when it centers on a location. */
    private static final int LOCATION_ZOOM = 7;

    /** When true the map starts with the product config's default product, the radar. */
    public boolean useDefaultRadarProduct;

    private MapController mapController;
    private MapProductController productController;
    private AnimationBar animationBar;
    private FrameLayout animationBarContainer;
    private LegendsBarView legendsBar;
    private View layersButton;
    /**
     * Kept so that a location set before the map is ready can be applied in onWeatherMapReady.
     */
    private BSLocationModel location;

    /** For the fragment manager, which restores the flags from the arguments. */
    public SimpleMapFragment() {
    }

    /**
     * @param showControls whether the animation bar, the legends bar and the layers button show
     * @param animate      whether the products' animation plays as soon as they are on the map
     */
    public SimpleMapFragment(boolean showControls, boolean animate) {
        // Storing the flags in the arguments rather than in fields lets the fragment manager
        // restore them through the no-argument constructor.
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_CONTROLS, showControls);
        args.putBoolean(ARG_ANIMATE, animate);
        setArguments(args);
    }

    private boolean flag(String key) {
        // Without arguments every flag reads false, which means no controls and no autoplay.
        return getArguments() != null && getArguments().getBoolean(key);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_map, container, false);
        animationBarContainer = view.findViewById(R.id.simple_map_animation_bar);
        legendsBar = view.findViewById(R.id.simple_map_legends_bar);
        layersButton = view.findViewById(R.id.simple_map_layers_button);
        if (!flag(ARG_SHOW_CONTROLS)) {
            layersButton.setVisibility(View.GONE);
            view.findViewById(R.id.simple_map_bars).setVisibility(View.GONE);
        }

        productController = new MapProductController(requireContext());
        mapController = new MapController(view.findViewById(R.id.simple_map_view));
        // The MapView receives onCreate before loadMap calls getMapAsync on it.
        mapController.onCreate(savedInstanceState);
        mapController.loadMap(this::onWeatherMapReady);
        return view;
    }

    private void onWeatherMapReady(@NonNull WeatherMap map) {
        // The bar is built even without controls, because stopAnimation and productsChanged use it
        // whenever a map exists.
        animationBar = new AnimationBar(map);
        if (flag(ARG_SHOW_CONTROLS)) {
            animationBarContainer.addView(new AnimationBarView(animationBarContainer.getContext(), animationBar));
        }
        if (location != null) {
            centerOnLocation(false);
        }
        if (useDefaultRadarProduct) {
            // Starts the map on the table's default product id with an empty severe array.
            productController.selectProduct(mapController, productController.displayProductsTable.getDefaultProductId(),
                    new int[0], -1, productController.resolutionBias, false, false);
            productsChanged();
        }
        // The listener is set only now, so the picker cannot open before there is a map to apply
        // its choice to.
        layersButton.setOnClickListener(v -> showLayersDialog());
    }

    /**
     * Centers the map on the location, now if the map is ready or else once it is.
     *
     * @param animated whether the camera glides there
     */
    public void setLocation(BSLocationModel location, boolean animated) {
        this.location = location;
        // Before onCreateView, mapController is still null, as when BSMapActivity calls this right
        // after committing the fragment; the stored location is then applied once the map is
        // ready.
        if (mapController != null && mapController.isMapAvailable()) {
            centerOnLocation(animated);
        }
    }

    private void centerOnLocation(boolean animated) {
        GoogleMap googleMap = mapController.getMap().getGoogleMap();
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(location.getCoordinate(), LOCATION_ZOOM);
        if (animated) {
            googleMap.animateCamera(update);
        } else {
            googleMap.moveCamera(update);
        }
    }

    private void showLayersDialog() {
        MapLayerSelectionDialog dialog = new MapLayerSelectionDialog();
        // Shown through the child fragment manager, so this fragment is the dialog's parent and
        // Done reaches onLayersSelected.
        dialog.setArguments(productController.buildBundleForMapLayersActivity());
        dialog.show(getChildFragmentManager(), LAYERS_DIALOG_TAG);
    }

    /** The picker's choice becomes the product controller's selection, which it then applies. */
    @Override
    public void onLayersSelected(@NonNull MapOverlayOption overlay, @NonNull int[] severeIds) {
        // The severe id array is stored as given, and the overlay's transparency becomes the
        // controller's transparencyBias.
        productController.displayedOverlay = overlay.id;
        productController.displayedSevere = severeIds;
        productController.transparencyBias = overlay.transparency;
        replaySelection();
    }

    private void replaySelection() {
        // The order is stop first, then apply the selection, then refresh the legends and restart
        // playback; productsChanged restarts playback only on an animated map.
        stopAnimation();
        productController.updateSelectedProduct(mapController, false);
        productsChanged();
    }

    /** The animation holds the layers it was started with, so it stops before they change. */
    private void stopAnimation() {
        animationBar.onNowButtonClick();
    }

    /** Shows the legends of the products now on the map, and plays them on an animated map. */
    private void productsChanged() {
        if (flag(ARG_SHOW_CONTROLS)) {
            legendsBar.getLegendsBar().setProducts(shownCodes());
        }
        if (flag(ARG_ANIMATE)) {
            animationBar.onPlayButtonClick();
        }
    }

    /** The codes of the selected overlay and layers, the overlay first. */
    private List<String> shownCodes() {
        List<String> codes = new ArrayList<>();
        MapProductEntry overlay = productController.getDisplayedProduct();
        if (overlay != null) {
            codes.add(overlay.code);
        }
        if (productController.displayedSevere != null) {
            for (int id : productController.displayedSevere) {
                // Ids missing from the current table are skipped, so a layer dropped by a
                // refreshed config shows no legend.
                MapProductEntry entry = productController.displayProductsTable.get(id);
                if (entry != null) {
                    codes.add(entry.code);
                }
            }
        }
        return codes;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapController.onResume();
        // The product config, which a remote refresh may have replaced, is read again when the
        // last read is over 10 seconds old, and the selection replayed on it.
        if (productController.updateProductConfig() && mapController.isMapAvailable()) {
            // The map check also ensures animationBar exists, since both are set in the same
            // map-ready callback, and replaySelection stops the animation first.
            replaySelection();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapController.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mapController.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapController.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // animationBar stays null if the map never became ready before the view went away.
        if (animationBar != null) {
            stopAnimation();
        }
        mapController.onDestroy();
    }
}
