/*
 * Drives BSForecastActivity under Robolectric with locations registered through the SDK
 * singletons, and checks each screen against the models' own data. Each test adds favourites
 * through BSFavLocManager or simulates a device fix. Listeners record into the shared loaded set
 * which weather parts have arrived. The test then starts the activity with a module type extra and
 * waits on that set before reading any view. Helpers find the hosted fragment, its ViewPager and
 * the adapter's page fragments. assertPageShows recomputes every field of a page from the
 * location's Condition and forecasts, converting units as the page must.
 */
package com.sybemex.forecastsdk.ui.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManagerListener;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;
import com.sybemex.forecastsdk.ui.baronalerts.BSAlertsInboxFragment;
import com.sybemex.forecastsdk.ui.dialogs.UnitPrefsDialog;
import com.sybemex.forecastsdk.ui.maps.BSMapActivity;
import com.sybemex.forecastsdk.utils.ImageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The forecast screens as BSForecastActivity shows them: a page per location with its weather
 * from the server, the units dialog, sharing, the alerts inbox mode, and selecting a location.
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastScreensTest {
    private Application app;
    private BSFavoriteLocationModel home;
    private BSFavoriteLocationModel beach;
    /**
     * Holds keys made of a nickname plus a part, such as "Home daily", added by listener callbacks
     * and cleared between phases of a test. awaitWeather only sees parts delivered after the
     * listener was attached, so watch must come before the weather can arrive.
     */
    private final Set<String> loaded = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.start();
        home = new BSFavoriteLocationModel(new LatLng(37.7273, -89.2167), "Home", null, "Carbondale, IL");
        beach = new BSFavoriteLocationModel(new LatLng(25.7617, -80.1918), "Beach", null, "Miami, FL");
    }

    /**
     * Home is added before beach, and the page order asserted in the tests follows this order.
     * Each location is watched right after it is added.
     */
    private void addFavourites() {
        BSFavLocManager.getInstance().addLocation(home);
        BSFavLocManager.getInstance().addLocation(beach);
        watch(home);
        watch(beach);
    }

    /** Notes which parts of the location's weather the page's refresh has brought. */
    private void watch(final BSLocationModel location) {
        // The nickname is read once, so every key uses the name the location had when watching
        // began.
        final String name = location.getNickName();
        location.addWeatherListener(new BSWeatherLocationModelListener() {
            @Override
            public void didUpdateDailyForecast() {
                loaded.add(name + " daily");
            }

            @Override
            public void didUpdateHourlyForecast() {
                loaded.add(name + " hourly");
            }

            @Override
            public void didUpdateCurrentConditions() {
                loaded.add(name + " current");
            }

            @Override
            public void didUpdateAlerts() {
                loaded.add(name + " alerts");
            }
        });
    }

    private void awaitWeather(String... names) throws InterruptedException {
        // Waits on one key at a time for all four parts of every name, so it returns only after
        // every listener has fired. A name that is not a watched nickname never gets its key.
        for (String name : names) {
            for (String part : new String[] {" daily", " hourly", " current", " alerts"}) {
                SdkTestSupport.idleUntil(() -> loaded.contains(name + part));
            }
        }
        // Runs any main-looper work left queued by the last callback, such as the page rebinding,
        // before the caller reads views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BSForecastActivity start(BSForecastActivity.AllowedModuleType type) {
        // The module type travels in the "moduleType" extra. setup() takes the activity through
        // create, start and resume, so the fragment is attached when this returns.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("moduleType", type);
        return Robolectric.buildActivity(BSForecastActivity.class, intent).setup().get();
    }

    private static Fragment hosted(BSForecastActivity activity) {
        // The fragment placed here depends on the module type: BSForecastFragment for forecast
        // modes and BSAlertsInboxFragment for ALERTS_ONLY, as the tests assert.
        return activity.getSupportFragmentManager().findFragmentById(R.id.initial_fragment);
    }

    private static ViewPager pager(BSForecastActivity activity) {
        return hosted(activity).requireView().findViewById(R.id.forecast_viewpager);
    }

    private static List<BSForecastLocationFragment> pages(BSForecastActivity activity) {
        // The cast to ForecastPagerAdapter holds only while the hosted fragment is a
        // BSForecastFragment. Calling this in ALERTS_ONLY mode would throw.
        return ((BSForecastFragment.ForecastPagerAdapter) pager(activity).getAdapter()).getFragments();
    }

    /** The ids of the locations the pages show, in page order. */
    private static List<String> pageIds(BSForecastActivity activity) {
        List<String> ids = new ArrayList<>();
        for (BSForecastLocationFragment page : pages(activity)) {
            ids.add(page.getLocationID());
        }
        return ids;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static String temperature(double fahrenheit, boolean metric) {
        // Converts a Fahrenheit source value to the expected label. For 77.0 metric, (77 - 32) * 5
        // / 9 = 25.0, giving "25°C", and imperial gives "77°F". The subtraction is done in double,
        // so 5 / 9 is not integer division here.
        return metric ? Math.round((fahrenheit - 32) * 5 / 9) + "\u00B0C" : Math.round(fahrenheit) + "\u00B0F";
    }

    /** The page shows the location's own weather as the server sent it. */
    private static void assertPageShows(View page, BSLocationModel location, boolean metric) {
        assertEquals(location.getNickName(), text(page, R.id.tv_locationName));
        assertEquals(location.getActualName(), text(page, R.id.tv_locationPlace));

        Condition now = location.getCondition();
        assertEquals(temperature(now.temperature.getSourceValue(), metric), text(page, R.id.tv_currentTemp));
        assertEquals(now.weatherCodeText, text(page, R.id.tv_currentCondition));
        assertEquals("Dew point: " + temperature(now.dewPoint.getSourceValue(), metric), text(page, R.id.tv_currentDewPoint));
        // Wind is checked only by pattern, for example "Wind: NNE 12 mph". Its direction and speed
        // are not recomputed.
        assertTrue(text(page, R.id.tv_currentWind).matches("Wind: [NESW]{1,3} \\d+ (mph|km/h)"));
        // The icon is looked up with the night flag as the inverse of daylight. This is the same
        // call the page's icon is compared with below.
        int icon = ImageUtil.getSybeMexIcon(now.weatherCodeValue, !now.daylight);
        // The regex keeps only a trailing _day or _night from the resource entry name. A name
        // ending in neither is left whole, so the check fails.
        assertEquals(now.daylight ? "_day" : "_night",
                page.getResources().getResourceEntryName(icon).replaceAll(".*(_day|_night)$", "$1"));
        assertEquals(icon, shadowOf(((ImageView) page.findViewById(R.id.iv_currentIcon)).getDrawable()).getCreatedFromResId());

        LinearLayout days = page.findViewById(R.id.ll_daily);
        // Exactly seven day rows are required, each matched to the same index of
        // getDailyForecasts, so the model must hold at least seven days.
        assertEquals(7, days.getChildCount());
        SimpleDateFormat dayName = new SimpleDateFormat("EEE", Locale.getDefault());
        // Day names are formatted in the location's own time zone. A validBegin near midnight
        // could otherwise fall on a neighbouring weekday.
        dayName.setTimeZone(location.getTimezone());
        for (int i = 0; i < 7; i++) {
            DailyForecast day = location.getDailyForecasts().get(i);
            View row = days.getChildAt(i);
            assertEquals(dayName.format(day.daytimeForecast.validBegin), text(row, R.id.tv_dayName));
            assertEquals(temperature(day.daytimeForecast.temperature.getSourceValue(), metric) + " / "
                    + temperature(day.nighttimeForecast.temperature.getSourceValue(), metric), text(row, R.id.tv_dayHighLow));
            assertEquals(day.daytimeForecast.precipitationProbability.getDescription(), text(row, R.id.tv_dayPrecip));
            assertEquals(ImageUtil.getSybeMexIcon(day.daytimeForecast.weatherCodeValue, false),
                    shadowOf(((ImageView) row.findViewById(R.id.iv_dayIcon)).getDrawable()).getCreatedFromResId());
        }
        LinearLayout hours = page.findViewById(R.id.ll_hourly);
        // For hourly rows, only the count and the first row's temperature are compared.
        assertEquals(location.getHourlyForecasts().size(), hours.getChildCount());
        assertEquals(temperature(location.getHourlyForecasts().get(0).temperature.getSourceValue(), metric),
                text(hours.getChildAt(0), R.id.tv_hourTemp));
    }

    /**
     * Joins the high/low and precipitation texts of every day row into one string per page, so two
     * pages can be compared as wholes.
     */
    private static String dailyTexts(View page) {
        StringBuilder texts = new StringBuilder();
        LinearLayout days = page.findViewById(R.id.ll_daily);
        for (int i = 0; i < days.getChildCount(); i++) {
            texts.append(text(days.getChildAt(i), R.id.tv_dayHighLow)).append(text(days.getChildAt(i), R.id.tv_dayPrecip));
        }
        return texts.toString();
    }

    @Test
    public void eachFavouriteGetsAPageWithItsForecast() throws Exception {
        addFavourites();
        BSForecastActivity activity = start(BSForecastActivity.AllowedModuleType.FORECAST_ONLY);
        assertTrue(hosted(activity) instanceof BSForecastFragment);
        awaitWeather("Home", "Beach");

        List<BSForecastLocationFragment> pages = pages(activity);
        assertEquals(2, pages.size());
        assertEquals(home.getUuid(), pages.get(0).getLocationID());
        assertEquals(beach.getUuid(), pages.get(1).getLocationID());
        View homePage = pages.get(0).requireView();
        View beachPage = pages.get(1).requireView();
        assertPageShows(homePage, home, false);
        assertPageShows(beachPage, beach, false);
        // The two locations' daily texts must differ. Otherwise the per-page checks above could
        // pass with both pages showing one location's data.
        assertNotEquals(dailyTexts(homePage), dailyTexts(beachPage));
        // With locations present, the no-locations message is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, hosted(activity).requireView().findViewById(R.id.tv_noLocationsMsg).getVisibility());

        // Carbondale lies in the server's tornado warning and watch, Miami in its flash flood warning.
        String homeAlerts = text(homePage, R.id.tv_alerts);
        // The count line is plural for two alerts and singular for one, as the beach's "1 alert"
        // text shows.
        assertTrue(homeAlerts, homeAlerts.startsWith("2 alerts\n"));
        assertTrue(homeAlerts, homeAlerts.contains("Tornado Warning for Jackson and Williamson counties"));
        assertEquals("1 alert\nFlash Flood Warning for Miami-Dade and Broward counties", text(beachPage, R.id.tv_alerts));
        assertEquals("Ad: /00000/AD_UNIT_PLACEHOLDER_1", text(homePage, R.id.tv_adUnit));

        homePage.findViewById(R.id.btn_radar).performClick();
        // getNextStartedActivity returns the intent Robolectric recorded. BSMapActivity itself is
        // not run here.
        assertEquals(BSMapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The alert details show the visible location's alerts, over the pages.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.alertContainer, new AlertDisplayFragment()).commitNow();
        // commitNow attaches AlertDisplayFragment synchronously, so its views can be read right
        // away. The title names Home because the first page is the visible one.
        View details = activity.findViewById(R.id.alertContainer);
        assertEquals("Alerts for Home", ((TextView) details.findViewById(R.id.tv_alertsTitle)).getText().toString());
        ListAdapter alerts = ((ListView) details.findViewById(R.id.lv_alerts)).getAdapter();
        assertEquals(2, alerts.getCount());
        // The order of the two alerts is not fixed. Both items are joined before searching, and
        // the first item's text serves as the failure message.
        assertTrue(alerts.getItem(0) + "", (alerts.getItem(0) + "" + alerts.getItem(1)).contains("Tornado Warning\n"));
    }

    @Test
    public void theUnitsDialogSwitchesTemperaturesAndShareSendsTheForecast() throws Exception {
        addFavourites();
        BSForecastActivity activity = start(BSForecastActivity.AllowedModuleType.BOTH);
        awaitWeather("Home", "Beach");

        // clickMenuItem runs the options-item handler. The idle lets the dialog's show transaction
        // commit before the lookup by tag.
        shadowOf(activity).clickMenuItem(R.id.action_units);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialogFragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("unit_prefs_dialog_popup");
        assertTrue(dialogFragment instanceof UnitPrefsDialog);
        ListView choices = ((AlertDialog) dialogFragment.requireDialog()).getListView();
        assertEquals(List.of("Imperial (°F, mph)", "Metric (°C, km/h)"),
                List.of(choices.getAdapter().getItem(0).toString(), choices.getAdapter().getItem(1).toString()));
        // Imperial, at position 0, starts checked, so the switch below really changes units.
        assertEquals(0, choices.getCheckedItemPosition());
        // Position 1 is Metric. The following idle lets the dialog dismiss and the pages rebind,
        // after which the tag lookup finds nothing.
        choices.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(BaronForecast.BSForecastUnits.Metric, BaronForecast.getInstance().getUnits());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("unit_prefs_dialog_popup"));
        List<BSForecastLocationFragment> pages = pages(activity);
        assertPageShows(pages.get(0).requireView(), home, true);
        assertPageShows(pages.get(1).requireView(), beach, true);
        // Wind uses km/h once Metric is chosen, which the wind pattern in assertPageShows allows
        // either way.
        assertTrue(text(pages.get(0).requireView(), R.id.tv_currentWind).endsWith("km/h"));

        // The first page is the visible one; its forecast text goes to the chooser.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // The chooser wraps the send intent under EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String forecast = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text must equal the model's generateEmailForecast and also the exact layout spelled
        // out below, built from today's daytime text and precipitation description.
        assertEquals(home.generateEmailForecast(), forecast);
        DailyForecast.Forecast today = home.getDailyForecasts().get(0).daytimeForecast;
        assertEquals("Today's Forecast for Carbondale, IL is: \n\n" + today.text + "\n"
                + "\nChance of precipitation: " + today.precipitationProbability.getDescription(), forecast);
    }

    @Test
    public void alertsOnlyHostsTheInbox() throws Exception {
        addFavourites();
        BSForecastActivity activity = start(BSForecastActivity.AllowedModuleType.ALERTS_ONLY);
        Fragment hosted = hosted(activity);
        assertTrue(hosted instanceof BSAlertsInboxFragment);
        // Both arguments are read as ints and must be 1. requireArguments throws if the fragment
        // was given no arguments.
        assertEquals(1, hosted.requireArguments().getInt("inboxOnly"));
        assertEquals(1, hosted.requireArguments().getInt("allowDone"));
    }

    @Test
    public void withoutLocationsTheMessageShowsUntilTheFirstFixAddsTheDevicePage() throws Exception {
        BSForecastActivity activity = start(BSForecastActivity.AllowedModuleType.FORECAST_ONLY);
        // With no favourites and no device fix, the pager has no pages and the message shows.
        assertEquals(0, pages(activity).size());
        View message = hosted(activity).requireView().findViewById(R.id.tv_noLocationsMsg);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("No locations yet. Add one under Locations.", ((TextView) message).getText().toString());

        // The permission is granted before the device has a fix; its first named fix gets a page.
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        // Permissions are granted on the shadow application so later checks pass. The same result
        // is then delivered straight to the activity's callback.
        shadowOf(app).grantPermissions(permissions);
        int granted = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(12, permissions, new int[] {granted, granted, granted});
        // Watched as the page is told of it, before its weather can arrive.
        BSDeviceManager.getInstance().addDeviceChangeListener(new BSDeviceManagerListener() {
            @Override
            protected void currentLocationEnabled(BSDeviceLocationModel location) {
                watch(location);
            }
        });
        // The device location's nickname is "Current Location", which is the key awaitWeather
        // waits on next.
        SdkTestSupport.simulateFix(37.73, -88.94);
        awaitWeather("Current Location");
        BSDeviceLocationModel device = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
        // The device location is the only page, identified by its uuid.
        assertEquals(List.of(device.getUuid()), pageIds(activity));
        assertPageShows(pages(activity).get(0).requireView(), device, false);
        // The place name is resolved for the fix coordinates, not set by the test.
        assertEquals("Marion, IL", device.getActualName());
    }

    @Test
    public void withAlertsOnThePagesFollowTheFavouritesAddedAndDeleted() throws Exception {
        SdkTestSupport.Outcome outcome = new SdkTestSupport.Outcome();
        // Alerts are enabled and awaited before any favourite exists, so all three favourites
        // below go through server registration.
        BaronForecast.getInstance().enableAlerts(outcome);
        outcome.await();
        // The activity starts with no locations. Every page below is added while the screen is
        // running.
        BSForecastActivity activity = start(BSForecastActivity.AllowedModuleType.FORECAST_ONLY);
        BSFavoriteLocationModel work = new BSFavoriteLocationModel(new LatLng(38.6270, -90.1994), "Work", null, "St. Louis, MO");
        addFavourites();
        BSFavLocManager.getInstance().addLocation(work);
        // The alerts server gives each its own id.
        String firstId = work.getUuid();
        SdkTestSupport.idleUntil(() -> home.isRegisteredOnServer() && beach.isRegisteredOnServer() && work.isRegisteredOnServer());
        assertNotEquals(firstId, work.getUuid());

        // Deleting beach drops its page. The other pages keep the order in which they were added.
        BSFavLocManager.getInstance().deleteLocation(beach.getUuid());
        assertEquals(List.of(home.getUuid(), work.getUuid()), pageIds(activity));
        // Selecting by the new uuid moves the pager, and the page at the current item must show
        // Work.
        BSActiveLocationManager.getInstance().setSelectedLocation(work.getUuid());
        assertEquals("Work", text(pages(activity).get(pager(activity).getCurrentItem()).requireView(), R.id.tv_locationName));
    }

    @Test
    public void selectingALocationWithTheDeviceLocationOnSelectsItsPage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GPSManager.getInstance().startRequestedLocationUpdates(true);
        SdkTestSupport.simulateFix(37.73, -88.94);
        // The wait also requires the actual name, because that name arrives after the fix. The
        // device location is then complete before the activity starts.
        SdkTestSupport.idleUntil(() -> BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation() != null
                && BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation().getActualName() != null);
        BSDeviceLocationModel device = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
        addFavourites();
        // The device location is watched like the favourites, under its own nickname.
        watch(device);

        BSForecastActivity activity = start(BSForecastActivity.AllowedModuleType.FORECAST_ONLY);
        awaitWeather("Current Location", "Home", "Beach");
        // The device page comes first, followed by the favourites in the order they were added.
        assertEquals(List.of(device.getUuid(), home.getUuid(), beach.getUuid()), pageIds(activity));
        assertPageShows(pages(activity).get(0).requireView(), device, false);
        assertEquals("Marion, IL", text(pages(activity).get(0).requireView(), R.id.tv_locationPlace));

        // The phone moves to another town: the page takes its name and its weather.
        loaded.clear();
        // Robolectric's clock moves five seconds forward, so the second fix comes at a later time
        // than the first.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        SdkTestSupport.simulateFix(36.1627, -86.7816);
        awaitWeather("Current Location");
        assertEquals("Nashville, TN", text(pages(activity).get(0).requireView(), R.id.tv_locationPlace));
        // The same device model now holds the new town's weather, and the page shows it.
        assertPageShows(pages(activity).get(0).requireView(), device, false);

        BSActiveLocationManager.getInstance().setSelectedLocation(beach.getUuid());
        // Page indexes follow pageIds: device 0, home 1, beach 2.
        assertEquals(2, pager(activity).getCurrentItem());
        BSActiveLocationManager.getInstance().setSelectedLocation(home.getUuid());
        assertEquals(1, pager(activity).getCurrentItem());
        // Selecting a page also makes that favourite the visible location. This is checked by
        // identity.
        assertSame(home, BSFavLocManager.getInstance().getVisibleLocation());
    }
}
