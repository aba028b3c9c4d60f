/*
 * Exercises the home-screen weather widget end to end. Widgets are created through Robolectric's
 * widget manager from the provider XML that the manifest points to, and configured through the
 * activity that XML names. The texts shown are then read back from each widget's views. Expected
 * texts come from serverWeather, which fetches the same point from the server through the SDK and
 * formats it, and awaitWeather polls until the widget matches. The SDK singletons for units, GPS
 * and device location are shared by every step, so a unit change carries into every later
 * expectation.
 */
package com.bradanor.mobilemet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanor.mobilemet.activities.WidgetConfigActivity;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.intro.activities.LandingPageActivity;
import com.bradanor.mobilemet.utils.database.MyPrefsDatabase;
import com.bradanor.mobilemet.views.weather.WeatherWidget;
import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Models.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManagerListener;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.wsil.android.weather.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The home-screen weather widget under Robolectric's widget host, against the replacement server:
 * placed and configured as the home screen does it, refreshed by its button and its timer.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetTest {
    /**
     * The android XML namespace, needed to read the android: attributes of the appwidget-provider
     * element.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Word suffixes in the widget's view names for the three hour and three day slots, as in
     * hourOne_tempText or dayThree_dateText.
     */
    private static final String[] SLOTS = {"One", "Two", "Three"};

    private Application app;
    private ShadowAppWidgetManager widgets;
    private MyPrefsDatabase prefs;

    @Before
    public void setUp() throws Exception {
        // The application returned here is the context for every widget, preference and permission
        // below.
        app = SdkTestSupport.start();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        prefs = ((SybeMexApplication) app).getPrefsDatabase();
        // Granted up front so a current-location widget can be configured and located; the second
        // test denies them later to reach the error text.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @Test
    public void aPlaceAndTheCurrentLocationShowTheirWeatherAndRefresh() throws Exception {
        BSDeviceLocationModel device = locateDevice(37.73, -88.94);
        prefs.addPlace("Carbondale, IL", 37.7273, -89.2167, "US");
        prefs.addPlace("Paducah, KY", 37.0834, -88.6001, "US");

        // Placed before it is configured, as a home screen does; the returned id ties the
        // configuration and every later check to this widget.
        int saved = placeWidget();
        WidgetConfigActivity config = openConfiguration(saved);
        ListView places = config.findViewById(R.id.widgetPlacesList);
        assertEquals(2, places.getCount());
        // Position 1 is Paducah, the second place added.
        shadowOf(places).performItemClick(1);
        assertConfigured(config, saved);

        int here = placeWidget();
        config = openConfiguration(here);
        config.findViewById(R.id.widgetUseCurrent).performClick();
        assertConfigured(config, here);

        // A saved place has not been geocoded, so its hour and day labels use longitudeZone; the
        // device's zone comes from its geocode.
        awaitWeather(saved, "Paducah, KY", 37.0834, -88.6001, longitudeZone(-88.6001));
        awaitWeather(here, "Marion, IL", 37.73, -88.94, device.getTimezone());

        // The refresh button of one widget refreshes both, here in the units just chosen.
        BaronForecast.getInstance().setUnits(BaronForecast.BSForecastUnits.Metric);
        // awaitWeather recomputes the expected degrees in the units now set, so both waits pass
        // only if each widget redrew in metric after this one click.
        click(saved, R.id.refresh_button);
        awaitWeather(saved, "Paducah, KY", 37.0834, -88.6001, longitudeZone(-88.6001));
        awaitWeather(here, "Marion, IL", 37.73, -88.94, device.getTimezone());

        // The device moves; on the timer's refresh the current-location widget follows it. Its name
        // comes from a reverse geocode the weather does not wait for, so it is not checked here.
        device = locateDevice(37.3059, -89.5181);
        // Switched back before the timer fires, so the timer's refresh must redraw the units as
        // well as the moved point.
        BaronForecast.getInstance().setUnits(BaronForecast.BSForecastUnits.Imperial);
        fireWidgetTimer();
        awaitWeather(here, null, 37.3059, -89.5181, device.getTimezone());
        awaitWeather(saved, "Paducah, KY", 37.0834, -88.6001, longitudeZone(-88.6001));

        // The place button opens the configuration again, and the widget changes its place.
        click(saved, R.id.config_button);
        // The place button starts an activity from the application; building the configuration
        // from that intent means it sees the widget id it was started with.
        Intent change = shadowOf(app).getNextStartedActivity();
        config = Robolectric.buildActivity(WidgetConfigActivity.class, change).setup().get();
        // Position 0 is Carbondale, so the saved widget moves off Paducah.
        shadowOf((ListView) config.findViewById(R.id.widgetPlacesList)).performItemClick(0);
        assertConfigured(config, saved);
        awaitWeather(saved, "Carbondale, IL", 37.7273, -89.2167, longitudeZone(-89.2167));

        // The map button opens the app on the map page.
        click(here, R.id.map_button);
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(LandingPageActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(TabController.TabType.STD_MAP.toString(), map.getStringExtra("tab"));
        // The intent marks that it came from the current-location widget.
        assertTrue(map.getBooleanExtra("widgetIsCurrentLocation", false));
        Robolectric.buildActivity(LandingPageActivity.class, map).setup();
        assertEquals(TabController.TabType.STD_MAP, ((SybeMexApplication) app).tabController.getSelectedTab());

        // A deleted widget's settings are cleared; the other widget keeps its own.
        Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, saved);
        // The delete broadcast goes straight to the widget's provider, as the host would send it.
        widgets.getAppWidgetProviderFor(saved).onReceive(app, deleted);
        // Each widget keeps its settings in its own preferences file, "WeatherWidget_" followed by
        // its id, so one can be cleared alone.
        assertTrue(settings(saved).isEmpty());
        assertFalse(settings(here).isEmpty());
    }

    @Test
    public void aWidgetThatCannotRefreshDoesNotStopTheOthers() throws Exception {
        // Location updates are on but no fix is given, so the current-location widget has no
        // position to fetch weather for.
        GPSManager.getInstance().startRequestedLocationUpdates(true);
        // Only the start of the message is compared, by startsWith below.
        String error = "This widget's location is your current location but location permissions";

        // One widget is placed and its configuration left without a choice.
        int unconfigured = placeWidget();
        WidgetConfigActivity config = openConfiguration(unconfigured);
        config.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
        // Even a cancelled configuration returns the widget's id in its result.
        assertEquals(unconfigured, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // One follows the current location, which has no fix yet.
        int here = placeWidget();
        config = openConfiguration(here);
        config.findViewById(R.id.widgetUseCurrent).performClick();
        assertConfigured(config, here);

        prefs.addPlace("Paducah, KY", 37.0834, -88.6001, "US");
        int paducah = placeWidget();
        config = openConfiguration(paducah);
        shadowOf((ListView) config.findViewById(R.id.widgetPlacesList)).performItemClick(0);
        awaitWeather(paducah, "Paducah, KY", 37.0834, -88.6001, longitudeZone(-88.6001));

        // The current-location widget has no weather to show; its buttons work, also once the
        // home screen has made its views anew.
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(here);
        BaronForecast.getInstance().setUnits(BaronForecast.BSForecastUnits.Metric);
        click(here, R.id.refresh_button);
        // The refresh from the unlocated widget reaches the Paducah widget too, so that is the one
        // awaited.
        awaitWeather(paducah, "Paducah, KY", 37.0834, -88.6001, longitudeZone(-88.6001));
        // "---" is what the unlocated widget shows in place of a temperature.
        assertEquals("---", text(here, "current_tempText"));

        // Without location access the current-location widget says so; the refresh goes on.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        BaronForecast.getInstance().setUnits(BaronForecast.BSForecastUnits.Imperial);
        // Refreshed from the Paducah widget this time, with location now denied.
        click(paducah, R.id.refresh_button);
        awaitWeather(paducah, "Paducah, KY", 37.0834, -88.6001, longitudeZone(-88.6001));
        TextView errorText = widgets.getViewFor(here).findViewById(R.id.error_text);
        assertEquals(View.VISIBLE, errorText.getVisibility());
        // The error is shown on the current-location widget, while the Paducah widget still got
        // its weather above.
        assertTrue(errorText.getText().toString().startsWith(error));
    }

    // ---THE HOME SCREEN---

    /** The provider the manifest names for widget updates. */
    private ActivityInfo provider() {
        // Limited to this package; the first receiver found must be WeatherWidget, or the asserts
        // that follow fail.
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager()
                .queryBroadcastReceivers(update, PackageManager.GET_META_DATA).get(0).activityInfo;
        assertEquals(WeatherWidget.class.getName(), info.name);
        return info;
    }

    /** The provider's appwidget-provider XML, at its root element. */
    private XmlResourceParser providerInfo() throws Exception {
        // The meta-data holds the resource id of the appwidget-provider XML.
        int xml = provider().metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        XmlResourceParser parser = app.getResources().getXml(xml);
        // The parser starts before the document; each call advances one event until the first
        // start tag, which is the root element.
        while (parser.next() != XmlPullParser.START_TAG) {
            // Up to the root element.
        }
        assertEquals("appwidget-provider", parser.getName());
        return parser;
    }

    /** Places a widget with the provider's initial layout; the provider gets its first update. */
    private int placeWidget() throws Exception {
        // The initialLayout attribute is read as a resource id, 0 when it is missing, and the
        // widget is created with it.
        return widgets.createWidget(WeatherWidget.class, providerInfo().getAttributeResourceValue(ANDROID, "initialLayout", 0));
    }

    /** Opens the configure activity the provider XML names, for the widget. */
    private WidgetConfigActivity openConfiguration(int widgetID) throws Exception {
        String configure = providerInfo().getAttributeValue(ANDROID, "configure");
        assertEquals(WidgetConfigActivity.class.getName(), configure);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClassName(app, configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        // Exactly one activity must resolve, so the manifest really declares the configure
        // activity the XML names.
        assertEquals(1, app.getPackageManager().queryIntentActivities(intent, 0).size());
        return Robolectric.buildActivity(WidgetConfigActivity.class, intent).setup().get();
    }

    private static void assertConfigured(WidgetConfigActivity config, int widgetID) {
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(widgetID, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    private void click(int widgetID, int buttonID) {
        widgets.getViewFor(widgetID).findViewById(buttonID).performClick();
        // Idling the main looper runs the work the click posted, such as the refresh broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fireWidgetTimer() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The first scheduled alarm whose intent targets WeatherWidget is fired; finding none
        // fails the test.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (WeatherWidget.class.getName().equals(intent.getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
                return;
            }
        }
        fail("The widget timer is not set");
    }

    private Map<String, ?> settings(int widgetID) {
        return app.getSharedPreferences("WeatherWidget_" + widgetID, Context.MODE_PRIVATE).getAll();
    }

    private String text(int widgetID, String viewName) {
        // Views are looked up by name so the same names can key both the expected and the shown
        // maps.
        int id = app.getResources().getIdentifier(viewName, "id", app.getPackageName());
        return ((TextView) widgets.getViewFor(widgetID).findViewById(id)).getText().toString();
    }

    // ---THE DEVICE---

    /** Gives the device a fix, as the location services do, and waits until it is named. */
    private BSDeviceLocationModel locateDevice(double lat, double lon) throws InterruptedException {
        // Updates must be on before the simulated fix, or there is nothing listening for it.
        GPSManager.getInstance().startRequestedLocationUpdates(true);
        List<BSDeviceLocationModel> named = new ArrayList<>();
        BSDeviceManagerListener listener = new BSDeviceManagerListener() {
            @Override
            protected void currentLocationGeocoded(BSDeviceLocationModel location, double accuracy) {
                named.add(location);
            }
        };
        // The listener is added before the fix and removed after the name arrives, so later fixes
        // do not add to this list.
        BSDeviceManager.getInstance().addDeviceChangeListener(listener);
        SdkTestSupport.simulateFix(lat, lon);
        SdkTestSupport.idleUntil(() -> !named.isEmpty());
        BSDeviceManager.getInstance().removeDeviceChangeListener(listener);
        // The first geocoded location is returned; its time zone sets the expected labels for the
        // current-location widget.
        return named.get(0);
    }

    // ---THE WEATHER---

    /** The zone of a place not yet geocoded: the whole hours of its longitude. */
    private static TimeZone longitudeZone(double lon) {
        // Whole hours from the longitude: -88.6001 / 15 is about -5.91, rounding to -6, so the
        // zone is "GMT-06:00"; %+03d always gives a sign and two digits.
        return TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", Math.round(lon / 15)));
    }

    /** Waits until the widget shows the place's weather from the server; a null name is not checked. */
    private void awaitWeather(int widgetID, String name, double lat, double lon, TimeZone zone) throws Exception {
        // The expected texts are rebuilt on each call, so they follow the units set at that
        // moment.
        Map<String, String> expected = serverWeather(lat, lon, zone);
        if (name != null) {
            expected.put("placeName", name);
        }
        // idleUntil signals a timeout with an AssertionError; it is replaced by an assertEquals,
        // so a failure lists which texts differ.
        try {
            SdkTestSupport.idleUntil(() -> expected.equals(shown(widgetID, expected)));
        } catch (AssertionError timedOut) {
            assertEquals(expected, shown(widgetID, expected));
        }
        // Once the texts match, the spinner must also be hidden again.
        assertEquals(View.INVISIBLE, widgets.getViewFor(widgetID).findViewById(R.id.progress_spinner).getVisibility());
    }

    private Map<String, String> shown(int widgetID, Map<String, String> expected) {
        // A LinkedHashMap keeps the expected map's key order, so both maps print alike in a
        // failure; equality does not depend on order.
        Map<String, String> shown = new LinkedHashMap<>();
        for (String viewName : expected.keySet()) {
            shown.put(viewName, text(widgetID, viewName));
        }
        return shown;
    }

    /**
     * The texts the widget is to show for the point: the current temperature, three hours and
     * three days (from today while its daytime lasts, else from tomorrow), in the units chosen.
     */
    private static Map<String, String> serverWeather(double lat, double lon, TimeZone zone) throws Exception {
        // A separate model for the same point, fetched from the same server as the widget, so the
        // expected texts rest on the same data.
        BSWeatherLocationModel place = new BSWeatherLocationModel(lat, lon);
        SdkTestSupport.Outcome outcome = new SdkTestSupport.Outcome();
        place.refreshWeatherData(List.of(BSWeatherLocationModel.BSWeatherType.DAILY_FORECAST,
                BSWeatherLocationModel.BSWeatherType.HOURLY_FORECAST,
                BSWeatherLocationModel.BSWeatherType.CURRENT_CONDITIONS), true, outcome);
        // Blocks until the refresh has finished, so every forecast list below is filled.
        outcome.await();

        Map<String, String> texts = new LinkedHashMap<>();
        texts.put("current_tempText", degrees(place.getCondition().temperature));
        // Hour labels such as "3 PM", in the place's zone, matching the widget's hour slots.
        DateFormat hour = new SimpleDateFormat("h a");
        hour.setTimeZone(zone);
        for (int i = 0; i < 3; i++) {
            HourlyForecast forecast = place.getHourlyForecasts().get(i);
            texts.put("hour" + SLOTS[i] + "_dateText", hour.format(forecast.validBegin));
            texts.put("hour" + SLOTS[i] + "_tempText", degrees(forecast.temperature));
        }
        List<DailyForecast> days = place.getDailyForecasts();
        // If now is past the end of the first day's daytime, the three days start at index 1; a
        // forecast whose first daytime has ended shows the next three days.
        int first = new Date().after(days.get(0).daytimeForecast.validEnd) ? 1 : 0;
        DateFormat day = new SimpleDateFormat("EEE");
        day.setTimeZone(zone);
        for (int i = 0; i < 3; i++) {
            DailyForecast forecast = days.get(first + i);
            // A short weekday name in capitals, such as "MON".
            texts.put("day" + SLOTS[i] + "_dateText", day.format(forecast.daytimeForecast.validBegin).toUpperCase());
            // Day and night temperatures joined with " | ", such as "75º | 58º".
            texts.put("day" + SLOTS[i] + "_tempText", degrees(forecast.daytimeForecast.temperature) + " | "
                    + degrees(forecast.nighttimeForecast.temperature));
        }
        return texts;
    }

    private static String degrees(DataValue value) {
        Units units = BaronForecast.getInstance().getTemperatureUnits();
        // Converted to the units now chosen and rounded half up, so 72.5 shows as "73º" with the º
        // sign appended.
        return Math.round(value.getValue(units, units)) + "\u00BA";
    }
}
