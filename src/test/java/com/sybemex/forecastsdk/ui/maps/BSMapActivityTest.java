/*
 * Starts BSMapActivity under Robolectric with one favourite made visible, and inspects the map
 * through reflection and GoogleMapProbe. The WeatherMap comes from the fragment's private
 * mapController field. Its TileProductLayer animations are read for their private productCode, so
 * checks compare the product codes on the map. Tests click the animation bar and the layers
 * dialog, then poll with idleUntil, because layers, legends and markers appear after the clicks
 * return. The second test writes productConfig.json into the files dir, then dates it before or
 * after the package file to show which config the screen loads.
 */
package com.sybemex.forecastsdk.ui.maps;

import static com.sybemex.forecastsdk.controllers.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bradanor.velocityweather.Map.Animation.Animation;
import com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileProductLayer;
import com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileProductLayerOptions;
import com.bradanor.velocityweather.Map.WeatherMap;
import com.bradanor.velocityweather.UI.StormVectors.StormVectorInfoLayout;
import com.google.android.gms.maps.GoogleMapProbe;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The radar screen as the forecast's radar button opens it: the default radar on the map with its
 * legend, the animation, the layer picker and a storm vector's info.
 */
@RunWith(RobolectricTestRunner.class)
public class BSMapActivityTest {
    private Application app;
    private BSMapActivity activity;
    private SimpleMapFragment fragment;

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.start();
        BSFavoriteLocationModel home = new BSFavoriteLocationModel(
                new LatLng(37.7273, -89.2167), "Home", null, "Carbondale, IL");
        BSFavLocManager.getInstance().addLocation(home);
        // Making home visible is what centres the map on its coordinates, as the latitude check
        // below shows.
        BSFavLocManager.getInstance().setLocationVisible(home);
    }

    /**
     * Called from each test rather than setUp, so a test can prepare files first and start the
     * screen twice. Each call replaces activity and fragment.
     */
    private void startScreen() {
        activity = Robolectric.buildActivity(BSMapActivity.class, new Intent(app, BSMapActivity.class))
                .setup().get();
        fragment = (SimpleMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.bsmap_fragment_container);
    }

    private WeatherMap weatherMap() {
        try {
            // A missing or renamed field becomes an AssertionError, not a checked exception.
            Field field = SimpleMapFragment.class.getDeclaredField("mapController");
            field.setAccessible(true);
            return ((MapController) field.get(fragment)).getMap();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The product codes of the tile layers on the map. */
    private List<String> tileProducts() throws Exception {
        List<String> codes = new ArrayList<>();
        WeatherMap map = weatherMap();
        // When the map is not ready yet, an empty list is returned, so polling callers can retry.
        if (map == null) {
            return codes;
        }
        // The code sits two private fields deep: the layer's options, then their productCode.
        // Non-tile animations are skipped, and the order of getAnimations is kept.
        Field options = TileProductLayer.class.getDeclaredField("options");
        options.setAccessible(true);
        Field code = TileProductLayerOptions.class.getDeclaredField("productCode");
        code.setAccessible(true);
        for (Animation layer : map.getAnimations(null)) {
            if (layer instanceof TileProductLayer) {
                codes.add((String) code.get(options.get(layer)));
            }
        }
        return codes;
    }

    /** The title of the legend page shown, or null while the bar shows none. */
    private String legendTitle() {
        ViewGroup pager = activity.findViewById(com.bradanor.velocityweather.R.id.view_legends_bar_pager);
        // Returns null both when the pager is hidden and when it has no page. Only the first
        // page's title is read.
        if (pager.getVisibility() != View.VISIBLE || pager.getChildCount() == 0) {
            return null;
        }
        TextView title = pager.getChildAt(0).findViewById(com.bradanor.velocityweather.R.id.textview_title_legenpage);
        return title.getText().toString();
    }

    /**
     * Matches by exact label within the given group. A missing label fails with its text.
     */
    private static CompoundButton button(Dialog dialog, int group, String text) {
        ViewGroup buttons = dialog.findViewById(group);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            CompoundButton button = (CompoundButton) buttons.getChildAt(i);
            if (button.getText().toString().equals(text)) {
                return button;
            }
        }
        throw new AssertionError("no " + text);
    }

    private void pickLayers(String overlay, String severe, int which) {
        activity.findViewById(R.id.simple_map_layers_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every call first asserts that Radar is still the checked overlay, so it only fits while
        // Radar is applied. The which argument is a DialogInterface button constant that decides
        // whether the picks apply.
        assertTrue(button(dialog, R.id.map_layers_overlays, "Radar").isChecked());
        button(dialog, R.id.map_layers_overlays, overlay).performClick();
        button(dialog, R.id.map_layers_severe, severe).performClick();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void radarPlaysAndTheLayerPickerChangesTheMap() throws Exception {
        startScreen();
        assertEquals("Radar", activity.getTitle().toString());

        // The default radar on the map around the location in view, with its legend.
        idleUntil(Duration.ofMillis(100), () -> legendTitle() != null);
        assertEquals("Radar", legendTitle());
        assertEquals(List.of("radar"), tileProducts());
        LatLng center = GoogleMapProbe.target(weatherMap().getGoogleMap());
        // Only the latitude is compared, to within 1e-6 of home's.
        assertEquals(37.7273, center.latitude, 1e-6);

        // Play: the bar plays the radar's frames.
        View play = activity.findViewById(com.bradanor.velocityweather.R.id.vw_animationbar_state_button);
        View seekBar = activity.findViewById(com.bradanor.velocityweather.R.id.vw_animationbar_progress_seekbar);
        play.performClick();
        // Playing is shown by the button being selected and the seek bar visible together.
        idleUntil(Duration.ofMillis(100), () -> play.isSelected() && seekBar.getVisibility() == View.VISIBLE);

        // Cancel leaves the map as it is.
        pickLayers("Satellite", "Storm vectors", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("radar"), tileProducts());
        // Cancelling also leaves playback running.
        assertTrue(play.isSelected());

        // Satellite, which has no legend, with the storm vectors over it.
        pickLayers("Satellite", "Storm vectors", DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("satellite"), tileProducts());
        // Applying a new overlay stops playback.
        assertFalse(play.isSelected());
        idleUntil(Duration.ofMillis(100), () -> activity.findViewById(com.bradanor.velocityweather.R.id.textview_empty).getVisibility() == View.VISIBLE);

        // A storm's info window opens its details.
        idleUntil(Duration.ofMillis(100), () -> !GoogleMapProbe.markers(weatherMap().getGoogleMap()).isEmpty());
        // Storm vector markers load later. The first one found is tapped through the probe.
        Marker storm = GoogleMapProbe.markers(weatherMap().getGoogleMap()).get(0);
        GoogleMapProbe.tapInfoWindow(weatherMap().getGoogleMap(), storm);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        TextView title = info.findViewById(com.bradanor.velocityweather.R.id.textview_title_stormvector);
        // The dialog's title is the marker's title, laid out inside a StormVectorInfoLayout.
        assertEquals(storm.getTitle(), title.getText().toString());
        assertTrue(title.getParent() instanceof StormVectorInfoLayout);
        info.dismiss();

        // Up closes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUpdatedProductConfigInTheFilesWinsUnlessThePackageIsNewer() throws Exception {
        File copy = new File(app.getFilesDir(), "productConfig.json");
        try (FileWriter out = new FileWriter(copy)) {
            // This copy lists radar and temperature and marks temperature as the default, so the
            // map shows which config won.
            out.write("{\"phone\": {\"primary\": [{\"label\": \"Radar\", \"code\": \"radar\"},"
                    + " {\"label\": \"Temperature\", \"code\": \"temperature\", \"default\": true, \"interval\": 3600}]}}");
        }
        // A copy fetched before the app was updated gives way to the config the update brought.
        copy.setLastModified(new File(app.getPackageResourcePath()).lastModified() - 60000);
        startScreen();
        idleUntil(Duration.ofMillis(100), () -> legendTitle() != null);
        // Radar rather than temperature shows that the older copy was ignored.
        assertEquals(List.of("radar"), tileProducts());

        // The copy is now newer than the package file, so its default, temperature, is used on the
        // next start.
        copy.setLastModified(System.currentTimeMillis());
        startScreen();
        idleUntil(Duration.ofMillis(100), () -> legendTitle() != null);
        assertEquals("Temperature", legendTitle());
        assertEquals(List.of("temperature"), tileProducts());
        // Its future frames show at the product's opacity, over the secondary layers.
        TileProductLayer layer = (TileProductLayer) weatherMap().getAnimations(null).get(0);
        // Opacity is read from the layer's stored options, while the z-index comes from the layer
        // itself.
        assertEquals(0.65f, (float) GoogleMapProbe.kept(layer, "options", "opacity"), 1e-6);
        assertEquals(0.8f, layer.getZIndex(), 1e-6);
    }
}
