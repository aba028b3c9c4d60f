/*
 * Builds the tiled home page in a small host activity under Robolectric and checks its rows of
 * tiles, the weather pages of the conditions tile and where each tap leads. `openHome` creates the
 * host, which puts a `TiledHomeFragment` for page id 0 into its content area, then drains the main
 * looper so the fragment commit and posted work run. `row` and `tile` walk from that page's child
 * fragments, tagged by row index, down to the tile fragment held in a row container. Taps are
 * observed in two places: the tab request handler set in `setUp` records each requested `TabType`,
 * and the host records web page URLs. Condition tests register favorite places before opening the
 * page, then poll `SdkTestSupport.idleUntil` until the weather has arrived before comparing the
 * rendered text with the same location models.
 */
package com.bradanor.mobilemet.modules.home.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.fragments.AdViewFragment;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.config.models.pages.HomePageModel;
import com.bradanor.mobilemet.modules.config.models.tiles.HomeTile;
import com.bradanor.mobilemet.modules.home.views.AdTileView;
import com.bradanor.mobilemet.modules.home.views.AlertsTileView;
import com.bradanor.mobilemet.modules.home.views.ExternalWebPageView;
import com.bradanor.mobilemet.modules.home.views.FullRowView;
import com.bradanor.mobilemet.modules.home.views.HalfRowView;
import com.bradanor.mobilemet.modules.home.views.MasterWeatherConditionView;
import com.bradanor.mobilemet.modules.home.views.TabletArticleFeedView;
import com.bradanor.mobilemet.modules.home.views.TabletFeedView;
import com.bradanor.mobilemet.modules.home.views.TabletMediaView;
import com.bradanor.mobilemet.modules.home.views.TabletTwitterTileView;
import com.bradanor.mobilemet.modules.home.views.UGCTileView;
import com.bradanor.mobilemet.modules.home.views.WeatherConditionViewHolder;
import com.bradanor.mobilemet.modules.home.views.WeatherMapView;
import com.bradanor.mobilemet.modules.home.views.WebPageTileView;
import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecast;
import com.google.android.gms.maps.GoogleMapProbe;
import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.ui.maps.MapController;
import com.sybemex.forecastsdk.ui.maps.SimpleMapFragment;
import com.wsil.android.weather.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The home page of the shipped config, hosted by an activity that shows web pages as the app's
 * does: its rows of tiles, the current conditions per location from the server, and where each
 * tile's tap leads.
 */
@RunWith(RobolectricTestRunner.class)
public class TiledHomeFragmentTest {

    /** Hosts the home page, the config's first page, and keeps the web pages asked for. */
    public static class HomeHost extends AppCompatActivity implements Util.PageRequestHandler {
        /**
         * Receives every URL passed to `showWebPage`, in call order. The web tile check expects
         * exactly one entry after both web tiles were clicked, so the external tile must not add
         * to this list.
         */
        final List<String> webPages = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Page id 0 selects the config's first page, the same one the half-tile test edits
            // through `pages.get(0)` before the activity is built.
            TiledHomeFragment home = new TiledHomeFragment();
            Bundle args = new Bundle();
            args.putInt("page_id", 0);
            home.setArguments(args);
            // `row()` later finds the page in `android.R.id.content`. `commit` is asynchronous,
            // which is why `openHome` idles the main looper after `setup()`.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, home).commit();
        }

        @Override
        public void showWebPage(Bundle parms, String url) {
            webPages.add(url);
        }

        /**
         * Left empty: these tests observe only web pages and tab requests, so article, category
         * and Twitter requests go nowhere.
         */
        @Override
        public void showArticlePage(Bundle parms, String initialScrollTag) {
        }

        @Override
        public void showCategoriesPage(Bundle args, String categoryName) {
        }

        @Override
        public void showTwitterPage(Bundle parms, String username) {
        }
    }

    private SybeMexApplication app;
    /**
     * Filled by the handler registered in `setUp`. `tap()` clears it before each click and
     * requires exactly one entry afterwards.
     */
    private final List<TabController.TabType> requested = new ArrayList<>();
    private BSFavoriteLocationModel home;
    private BSFavoriteLocationModel beach;
    private HomeHost host;

    @Before
    public void setUp() throws Exception {
        // The started application is cast so its `tabController` and `config` can be reached. The
        // handler below is in place before any test opens the page, so every tab request made by a
        // click is recorded.
        app = (SybeMexApplication) SdkTestSupport.start();
        app.tabController.setOnTabRequestHandler(new TabController.OnTabRequestHandler() {
            @Override
            public void onTabRequested(TabController.TabType type) {
                requested.add(type);
            }

            @Override
            public void onPopupMessageRequested(int id) {
            }
        });
        // Neither place is registered here. Each test adds the ones it needs to `BSFavLocManager`
        // before `openHome`, and `beach` stays unregistered in the recycling test.
        home = new BSFavoriteLocationModel(new LatLng(37.7273, -89.2167), "Home", null, "Carbondale, IL");
        beach = new BSFavoriteLocationModel(new LatLng(25.7617, -80.1918), "Beach", null, "Miami, FL");
    }

    private void openHome() {
        // `setup()` takes the activity through create, start and resume. Idling the main looper
        // afterwards runs the pending fragment transaction so the rows exist before any lookup.
        host = Robolectric.buildActivity(HomeHost.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment row(int index) {
        Fragment page = host.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Rows are child fragments of the home page tagged "row0", "row1" and so on. A tag past
        // the last row yields null, which the tests use to prove no extra row was built.
        return page.getChildFragmentManager().findFragmentByTag("row" + index);
    }

    private static Fragment tile(Fragment row, int container) {
        // Looks a tile up by the container id it fills inside its row. The result is null when
        // that container holds nothing.
        return row.getChildFragmentManager().findFragmentById(container);
    }

    private static String text(View view, int id) {
        // A wrong id fails loudly: a missing view throws `NullPointerException`, and a view that
        // is not a `TextView` throws `ClassCastException`.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the view and returns the page it asked for. */
    private TabController.TabType tap(View view) {
        // Clearing first makes the count cover only this click. A click that requests no tab, or
        // two, fails the size assertion.
        requested.clear();
        view.performClick();
        assertEquals(1, requested.size());
        return requested.get(0);
    }

    private static String temperature(double fahrenheit, boolean metric) {
        // The source value is taken as Fahrenheit, converted with (F - 32) * 5 / 9 when metric,
        // rounded by `Math.round` and suffixed with º. For example, 77.4 gives "77º", while metric
        // gives 45.4 * 5 / 9 = 25.22, so "25º".
        return (metric ? Math.round((fahrenheit - 32) * 5 / 9) : Math.round(fahrenheit)) + "\u00BA";
    }

    /** The page shows the location's name, weather now and three days as the server sent them. */
    private static void assertPageShows(View page, BSLocationModel location, boolean metric) {
        // Every expected string is read from the same location model the page shows, so the check
        // holds for whatever weather the server returned.
        assertEquals(location.getNickName(), text(page, R.id.placeNickName));
        assertEquals(temperature(location.getCondition().temperature.getSourceValue(), metric),
                text(page, R.id.currentTempTextView));
        assertEquals(location.getCondition().weatherCodeText, text(page, R.id.currentConditionsTextView));

        // Weekday names use the default locale and the place's own time zone, so a forecast
        // starting near midnight is named for the place's local day.
        SimpleDateFormat weekday = new SimpleDateFormat("EEE", Locale.getDefault());
        weekday.setTimeZone(location.getTimezone());
        // Only the first three daily forecasts are checked. Callers wait for `loaded()` first,
        // otherwise `get(i)` could throw.
        int[] days = {R.id.dayOneLayout, R.id.dayTwoLayout, R.id.dayThreeLayout};
        for (int i = 0; i < 3; i++) {
            DailyForecast day = location.getDailyForecasts().get(i);
            View block = page.findViewById(days[i]);
            assertEquals(weekday.format(day.daytimeForecast.validBegin), text(block, R.id.dailyWeekdayTextView));
            assertEquals(temperature(day.daytimeForecast.temperature.getSourceValue(), metric),
                    text(block, R.id.dailyTempTextView));
            assertEquals(View.VISIBLE, block.findViewById(R.id.dailyIcon).getVisibility());
        }
        // The low in the first day block is the first day's nighttime temperature.
        assertEquals(temperature(location.getDailyForecasts().get(0).nighttimeForecast.temperature.getSourceValue(), metric),
                text(page, R.id.dayOneLowTextView));
    }

    private static LatLng mapCenter(Fragment mapTile) throws ReflectiveOperationException {
        SimpleMapFragment map = (SimpleMapFragment) mapTile.getChildFragmentManager()
                .findFragmentById(R.id.mapFragmentContainer);
        // The private `mapController` field is read by reflection. If the field is renamed,
        // `NoSuchFieldException` escapes as a `ReflectiveOperationException`.
        Field field = SimpleMapFragment.class.getDeclaredField("mapController");
        field.setAccessible(true);
        MapController controller = (MapController) field.get(map);
        // Returns null while the map is not available yet, so `centeredOn` reports false and a
        // polling caller keeps waiting instead of failing.
        return controller.isMapAvailable() ? GoogleMapProbe.target(controller.getMap().getGoogleMap()) : null;
    }

    private static boolean centeredOn(Fragment mapTile, BSLocationModel location) throws ReflectiveOperationException {
        LatLng center = mapCenter(mapTile);
        // Compares coordinates within 1e-6 degrees. This tolerates floating-point drift in the
        // camera target while still telling the two places apart.
        return center != null && Math.abs(center.latitude - location.getLatitude()) < 1e-6
                && Math.abs(center.longitude - location.getLongitude()) < 1e-6;
    }

    private static boolean loaded(BSLocationModel location) {
        // A place counts as loaded with a current condition and at least three daily forecasts,
        // which is exactly what `assertPageShows` reads.
        return location.getCondition() != null && location.getDailyForecasts().size() >= 3;
    }

    @Test
    public void theRowsShowEveryTileAndEachTapOpensItsPage() {
        openHome();

        // The shipped home page's layout, one row class per position, in order. The tile lookups
        // below rely on these positions.
        Class<?>[] rows = {FullRowView.class, HalfRowView.class, FullRowView.class, HalfRowView.class,
                HalfRowView.class, HalfRowView.class, FullRowView.class};
        for (int i = 0; i < rows.length; i++) {
            assertSame(rows[i], row(i).getClass());
        }
        // `row(7)` must be null, so the page builds nothing past these seven rows.
        assertNull(row(rows.length));

        assertTrue(tile(row(0), R.id.rowContainer) instanceof MasterWeatherConditionView);
        assertTrue(tile(row(1), R.id.leftContainer) instanceof WeatherMapView);
        assertTrue(tile(row(2), R.id.rowContainer) instanceof AdTileView);
        assertTrue(tile(row(3), R.id.leftContainer) instanceof WebPageTileView);
        assertTrue(tile(row(3), R.id.rightContainer) instanceof ExternalWebPageView);

        // The tiles of pages name and open them.
        Object[][] pages = {
                {tile(row(1), R.id.rightContainer), AlertsTileView.class, "Alerts", TabController.TabType.STD_ALERTS},
                {tile(row(4), R.id.leftContainer), TabletFeedView.class, "Local News", TabController.TabType.STD_RSS},
                {tile(row(4), R.id.rightContainer), TabletArticleFeedView.class, "Weather Blog", TabController.TabType.STD_RSS_ARTICLE},
                {tile(row(5), R.id.leftContainer), TabletMediaView.class, "Live Video", TabController.TabType.STD_MEDIA},
                {tile(row(5), R.id.rightContainer), TabletTwitterTileView.class, "Updates", TabController.TabType.STD_TWITTER},
                {tile(row(6), R.id.rowContainer), UGCTileView.class, "Send a Photo", TabController.TabType.STD_UGC},
        };
        // Each entry holds a tile fragment, its exact class, its title and the tab its tap must
        // request. `assertSame` on the class rejects subclasses.
        for (Object[] page : pages) {
            Fragment tile = (Fragment) page[0];
            assertSame(page[1], tile.getClass());
            assertEquals(page[2], text(tile.requireView(), R.id.tile_title));
            assertEquals(page[3], tap(tile.requireView()));
        }

        // The web tile asks the host for its page; the external one opens the browser.
        Fragment web = tile(row(3), R.id.leftContainer);
        assertEquals("About Us", text(web.requireView(), R.id.tile_title));
        web.requireView().performClick();
        // Equality with a one-element list means exactly one web page was requested, and with this
        // URL.
        assertEquals(List.of("http://localhost:18473/pages/about.html"), host.webPages);

        Fragment external = tile(row(3), R.id.rightContainer);
        assertEquals("Storm Safety", text(external.requireView(), R.id.tile_title));
        external.requireView().performClick();
        // Pops the next intent the host started. If no activity was started, the result is null
        // and the next line throws.
        Intent browser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:18473/pages/safety.html", browser.getDataString());
        // Still a single entry, so the external tile went only to the browser intent.
        assertEquals(1, host.webPages.size());

        // The ad tile holds the placeholder of its unit.
        Fragment ad = tile(row(2), R.id.rowContainer).getChildFragmentManager().findFragmentById(R.id.adContainer);
        // The ad tile nests an `AdViewFragment` in its `adContainer`, whose view is read as a
        // `TextView` naming the configured unit.
        assertTrue(ad instanceof AdViewFragment);
        assertEquals("Ad: /00000/AD_UNIT_PLACEHOLDER_2", ((TextView) ad.requireView()).getText().toString());
    }

    @Test
    public void aLastHalfTileWithoutAPartnerShows() {
        // Removes all but three single-width tiles from the config model in place. This must
        // happen before `openHome`, because the page is built from the config when it opens.
        List<HomeTile.Type> kept = List.of(HomeTile.Type.STD_ALERTS, HomeTile.Type.STD_RSS, HomeTile.Type.STD_MEDIA);
        ((HomePageModel) app.config.pages.get(0)).tiles.removeIf(tile -> !kept.contains(tile.getType()));
        openHome();

        // The first two tiles share a half row. The third has no partner, so it is found alone in
        // the next row's `rowContainer`, and no row follows it.
        assertSame(HalfRowView.class, row(0).getClass());
        assertEquals("Live Video", text(tile(row(1), R.id.rowContainer).requireView(), R.id.tile_title));
        assertNull(row(2));
    }

    @Test
    public void theConditionsShowEachPlaceAndTheMapFollows() throws Exception {
        // Both places are registered before the page opens, so the conditions adapter holds two
        // pages right away.
        BSFavLocManager.getInstance().addLocation(home);
        BSFavLocManager.getInstance().addLocation(beach);
        openHome();

        Fragment conditions = tile(row(0), R.id.rowContainer);
        Fragment mapTile = tile(row(1), R.id.leftContainer);
        assertEquals("Current Conditions", text(conditions.requireView(), R.id.tile_title));
        assertEquals("Radar", text(mapTile.requireView(), R.id.image_map_tile_caption));
        RecyclerView pages = conditions.requireView().findViewById(R.id.conditionsRecyclerView);
        assertEquals(2, pages.getAdapter().getItemCount());
        // With places present, the no-location message is GONE.
        assertEquals(View.GONE, conditions.requireView().findViewById(R.id.noLocTextView).getVisibility());

        // The first place with its weather from the server, and the map on it.
        SdkTestSupport.idleUntil(() -> loaded(home) && loaded(beach));
        shadowOf(Looper.getMainLooper()).idle();
        View homePage = pages.findViewHolderForAdapterPosition(0).itemView;
        assertPageShows(homePage, home, false);
        // The condition's background image comes behind it.
        ImageView background = homePage.findViewById(R.id.forecast_location_background);
        // The background image arrives on its own, so it gets a separate wait, as does centering
        // the map on the first place.
        SdkTestSupport.idleUntil(() -> background.getDrawable() != null);
        SdkTestSupport.idleUntil(() -> {
            try {
                return centeredOn(mapTile, home);
            } catch (ReflectiveOperationException e) {
                // Reflection failures are rethrown unchecked because the polling lambda cannot
                // throw a checked exception.
                throw new AssertionError(e);
            }
        });

        // A swipe to the second place shows it, and the map follows.
        pages.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        View beachPage = pages.findViewHolderForAdapterPosition(1).itemView;
        assertPageShows(beachPage, beach, false);
        assertTrue(centeredOn(mapTile, beach));
        // Makes sure the two pages show different numbers, so the checks above could not pass with
        // both pages showing the same place.
        assertNotEquals(text(homePage, R.id.currentTempTextView) + text(homePage, R.id.dailyTempTextView),
                text(beachPage, R.id.currentTempTextView) + text(beachPage, R.id.dailyTempTextView));

        // Metric units change the temperatures shown.
        BaronForecast.getInstance().setUnits(BaronForecast.BSForecastUnits.Metric);
        // Switching units must change the already bound page with no rebind or idle in between; it
        // is checked at once with metric conversion.
        assertPageShows(beachPage, beach, true);

        // A tap on the place opens the forecast on it; one on the map opens the map there.
        assertEquals(TabController.TabType.STD_FORECAST, tap(beachPage));
        // The tap makes the tapped place the selected location, compared here by UUID rather than
        // by identity.
        assertEquals(beach.getUuid(), BSActiveLocationManager.getInstance().getSelectedLocation().getUuid());
        assertEquals(TabController.TabType.STD_MAP, tap(mapTile.requireView().findViewById(R.id.map_transparent_image_view)));
        // Identity is required here: the map is told to center on this very `beach` object.
        assertSame(beach, BaronForecast.getInstance().centerMapOnLocation);
    }

    @Test
    public void aReusedPageShowsNothingOfThePlaceBefore() throws Exception {
        BSFavoriteLocationModel nashville = new BSFavoriteLocationModel(new LatLng(36.1627, -86.7816), "Away", null, "Nashville, TN");
        BSFavLocManager.getInstance().addLocation(home);
        BSFavLocManager.getInstance().addLocation(nashville);
        openHome();
        // Also waits for home's alerts, so the first manual bind below has an alert icon to show.
        SdkTestSupport.idleUntil(() -> loaded(home) && !home.getAlerts().isEmpty() && loaded(nashville));
        RecyclerView pages = tile(row(0), R.id.rowContainer).requireView().findViewById(R.id.conditionsRecyclerView);
        WeatherConditionViewHolder page = (WeatherConditionViewHolder) pages.findViewHolderForAdapterPosition(0);
        View alert = page.itemView.findViewById(R.id.alert_icon);
        // Drives the holder at position 0 by hand the way recycling would, calling `viewDetached`
        // and then `onBindData` with another place.
        page.viewDetached();
        page.onBindData(home);
        assertEquals(View.VISIBLE, alert.getVisibility());

        // Bound again, as the list recycles it: to a place without alerts, one whose weather has
        // not come, and none, which a tap still takes to the forecast.
        page.viewDetached();
        page.onBindData(nashville);
        assertPageShows(page.itemView, nashville, false);
        // INVISIBLE for a place without alerts, so an icon left VISIBLE by home's bind fails here.
        assertEquals(View.INVISIBLE, alert.getVisibility());
        page.viewDetached();
        // `beach` is not registered in this test, so its weather never loads. Its temperatures
        // must read "---" rather than keep the previous place's values.
        page.onBindData(beach);
        assertEquals("---", text(page.itemView.findViewById(R.id.dayOneLayout), R.id.dailyTempTextView));
        assertEquals("---", text(page.itemView, R.id.dayOneLowTextView));
        page.viewDetached();
        // Binding null must still leave a page whose tap requests the forecast tab.
        page.onBindData(null);
        assertEquals(TabController.TabType.STD_FORECAST, tap(page.itemView));
    }

    @Test
    public void withoutPlacesTheTileOpensTheForecastUntilTheDeviceLocationComes() throws Exception {
        openHome();

        View conditions = tile(row(0), R.id.rowContainer).requireView();
        View message = conditions.findViewById(R.id.noLocTextView);
        RecyclerView pages = conditions.findViewById(R.id.conditionsRecyclerView);
        // No place is registered, so the message shows, the list is INVISIBLE and a tap on the
        // message opens the forecast.
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(View.INVISIBLE, pages.getVisibility());
        assertEquals(TabController.TabType.STD_FORECAST, tap(message));

        // A device location, once named, takes the message's place with its weather.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission is granted before updates start. The simulated fix then yields a device
        // location, which the adapter adds as its single page.
        GPSManager.getInstance().startRequestedLocationUpdates(true);
        SdkTestSupport.simulateFix(37.73, -88.94);
        SdkTestSupport.idleUntil(() -> pages.getAdapter().getItemCount() == 1);
        BSDeviceLocationModel device = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
        // The device location's weather is awaited separately, since the page appears before its
        // data does.
        SdkTestSupport.idleUntil(() -> loaded(device));
        shadowOf(Looper.getMainLooper()).idle();
        // The message has given way to the list.
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(View.VISIBLE, pages.getVisibility());
        View page = pages.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Marion, IL", text(page, R.id.placeNickName));
        assertEquals(temperature(device.getCondition().temperature.getSourceValue(), false),
                text(page, R.id.currentTempTextView));
    }
}
