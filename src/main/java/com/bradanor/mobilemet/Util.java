/*
 * Collects static helpers and small nested types shared across the app: unit conversion and
 * display formatting of weather reports, time and date text, conditional downloads of remote
 * configuration files, ad fragment setup from the page configuration, a bounded task executor, and
 * storage of a Bundle in SharedPreferences. Most helpers stand alone and keep no state. The shared
 * state is the per-thread calendar from getLocalCalendar, the two conversion instances, and the
 * name tables, with dirNames indexed by the wind formatting. Report wrappers turn raw values into
 * strings through a UnitsConversion and give "--" whenever part of a report is absent.
 * BundleSerializer and BundleDeserializer must agree on one key layout in preferences.
 */
package com.bradanor.mobilemet;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.os.ConfigurationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bradanor.mobilemet.Controllers.AnalyticsManager;
import com.bradanor.mobilemet.Controllers.VersionManager;
import com.bradanor.mobilemet.fragments.AdViewFragment;
import com.bradanor.mobilemet.fragments.ForecastViewFragment;
import com.bradanor.mobilemet.models.MenuItemAction;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.config.models.pages.PageModel;
import com.bradanor.mobilemet.modules.config.models.tiles.AdTileModel;
import com.bradanor.mobilemet.modules.config.models.tiles.HomeTile;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.bradanor.mobilemet.utils.weather.WeatherImageLookupTable;
import com.bradanor.webapi.BaronTextProducts;
import com.sybemex.forecastsdk.controllers.ApplicationContextManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.utils.Logger;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.MapsInitializer;
import com.google.gson.JsonObject;
import com.wsil.android.weather.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class Util {

    /**
     * The ordinal of each constant is what BundleSerializer stores under a key's ".vt" entry and
     * what BundleDeserializer maps back through values(). Reordering or inserting constants
     * therefore changes the meaning of data already saved; only appending new constants at the end
     * keeps old data readable.
     */
    private enum DataType {
        BOOLEAN,
        INT,
        LONG,
        FLOAT,
        STRING,
        BUNDLE;
    }

    public @interface NoObfuscate {
    }

    /**
     * Each method gets the argument bundle for the new page plus the one value that page needs: a
     * scroll tag, a category name, a URL or a user name.
     */
    public static interface PageRequestHandler {
        void showArticlePage(Bundle parms, String initialScrollTag);
        void showCategoriesPage(Bundle args, String categoryName);
        void showWebPage(Bundle parms, String url);
        void showTwitterPage(Bundle parms, String username);
    }

    public static interface OnBackPressedListener {
        boolean onBackPressed();
    }

    public static interface PageRefresh {
        void refresh();
    }

    /**
     * Provides a way for activities and fragments to communicate with their container
     * when they do work that might take a while in order to update the UI accordingly.
     */
    public static interface ProgressIndicatorHost {
        void showProgressIndicator(boolean show);
    }
    
    /**
     * Reliably show the progress indicator corresponding to the active fragment.
     */
    public static class ProgressBarManager {
        /**
         * Holds the last visibility each fragment asked for, even while that fragment is inactive,
         * so activate can restore it later; a fragment that never called setVisible has no entry.
         */
        private final Map<Fragment, Boolean> visibilityByFragment = new HashMap<Fragment, Boolean>();
        /**
         * At most one fragment drives the indicator at a time; setVisible calls from any other
         * fragment are only recorded.
         */
        private Fragment activeFragment = null;
        /**
         * May be null between activity instances; every call that touches the indicator checks it
         * first, and setActivity reapplies the active fragment's state once a new activity
         * arrives.
         */
        private AppCompatActivity activity = null;

        /**
         * Makes frag the one whose state is shown. If frag has no recorded entry, the indicator is
         * left as it is rather than hidden, so it keeps the previous fragment's state until frag
         * calls setVisible.
         */
        public void activate(Fragment frag) {
            Boolean visible = visibilityByFragment.get(frag);
            if (visible != null && activity != null) {
                activity.setProgressBarIndeterminateVisibility(visible);
            }
            activeFragment = frag;
        }

        /**
         * Does nothing unless frag is the active one, so a late deactivate from a fragment that
         * has already been replaced cannot hide the indicator of the fragment now showing.
         */
        public void deactivate(Fragment frag) {
            if (activeFragment == frag) {
                activeFragment = null;
                if (activity != null) {
                    activity.setProgressBarIndeterminateVisibility(false);
                }
            }
        }

        /**
         * Call this after the activity is recreated: running activate again pushes the active
         * fragment's stored visibility to the new window. Passing null only stops further updates.
         */
        public void setActivity(AppCompatActivity activity) {
            this.activity = activity;
            Fragment frag = activeFragment;
            if (frag != null) {
                activate(frag);
            }
        }

        /**
         * The value is always recorded, but only the active fragment's value reaches the window at
         * once. Example: A is active and B calls setVisible(true); the value is stored, and the
         * spinner appears when activate(B) runs.
         */
        public void setVisible(Fragment frag, boolean visible) {
            if (frag == activeFragment && activity != null) {
                activity.setProgressBarIndeterminateVisibility(visible);
            }    
            visibilityByFragment.put(frag, visible);
        }
    }

    /**
     * Returns defValue when the bundle is null, when the key is missing, or when the stored value
     * is null; any non-null stored string is returned unchanged.
     */
    public static String getArgumentString(Bundle args, String key, String defValue) {
        if (args == null) {
            return defValue;
        }

        String result = args.getString(key);
        if (result == null) {
            return defValue;
        }
        else {
            return result;
        }
    }

    // Various mobileMet-specific data relating to queryable locations
    public static interface QueryableLocation {
        String getId();
        double getLatitude();
        double getLongitude();
    }

    /**
     * An immutable place record. It exposes its id and coordinates through QueryableLocation, so
     * it can be passed wherever a queryable location is expected.
     */
    public static class SavedPlace implements QueryableLocation {
        public final String id;
        public final String name;
        public final double latitude;
        public final double longitude;
        public final String country;
    
        public SavedPlace(String id, String name, double latitude, double longitude, String country) {
            this.id = id;
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
            this.country = country;
        }
    
        @Override
        public String getId() {
            return id;
        }
    
        @Override
        public double getLatitude() {
            return latitude;
        }
    
        @Override
        public double getLongitude() {
            return longitude;
        }
    
        /**
         * True only for the exact code "US". The comparison is case-sensitive, so "us" gives
         * false.
         */
        public boolean isServiceableArea() {
            return country.equals("US");
        }
    }
    
    // Converts and formats measurements for one system of units
    public static interface UnitsConversion {
        String getDistance(float value, String units);
        String getPressure(float value, String units);
        String getSpeed(float value, String units);
        String getTemperature(float value, String units, boolean append_units);
    }

    /**
     * Converts metric input to US customary units. Each method converts from one recognized source
     * unit only; any other units string is formatted unchanged with its own label, so values that
     * are already in English units pass straight through.
     */
    public static class EnglishUnitsConversion implements UnitsConversion {
        @Override
        public String getDistance(float value, String units) {
            // Metres to miles: 16093 m gives 9.9996, which is formatted as "10 mi". The output has
            // whole numbers only, rounded half up by Formatter and written with the default
            // locale's digits.
            if (units.equals("m")) {
                value *= 0.000621371192;
                units = "mi";
            }
            return String.format("%1$.0f %2$s", value, units);
        }

        @Override
        public String getPressure(float value, String units) {
            // 1013.25 hPa times 0.02953 is about 29.92, shown as "29.92 in". Pressure is the only
            // English value kept to two decimals.
            if (units.equals("hPa")) {
                value *= 0.0295299830714;
                units = "in";
            }
            return String.format("%1$.2f %2$s", value, units);
        }

        @Override
        public String getSpeed(float value, String units) {
            // m/s to mph: 10 m/s is 22.37, shown as "22 mph".
            if (units.equals("m/s")) {
                value *= 2.23693629;
                units = "mph";
            }
            return String.format("%1$.0f %2$s", value, units);
        }

        @Override
        public String getTemperature(float value, String units, boolean append_units) {
            // Only the last character of units picks the scale, upper-cased, so "C", "degC" and
            // "c" all count as Celsius. An empty string becomes '?' and matches no case.
            char unit = '?';
            if (units.length() != 0) {
                unit = Character.toUpperCase(units.charAt(units.length() -1));
            }

            // 20 C gives 20×9/5+32 = 68, shown as "68°F". 300 K gives 26.85 C, then 80.33 F, shown
            // as "80°F". An unmatched scale keeps both the value and the original units label.
            switch (unit) {
                case 'C':
                    value = value * 9 / 5 + 32;
                    units = "\u00B0F";
                    break;
                case 'F':
                    units = "\u00B0F";
                    break;
                case 'K':
                    value -= 273.15f;
                    value = value * 9 / 5 + 32;
                    units = "\u00B0F";
                    break;
            }

            // Without units only the rounded number is returned, for callers that add their own
            // label.
            if (append_units) {
                return String.format("%1$.0f%2$s", value, units); 
            }
            else {
                return String.format("%1$.0f", value);
            }
        }
    }

    /**
     * The metric counterpart of the English conversion: miles and metres go to kilometres, inches
     * to hPa, mph to m/s, and every temperature scale to Celsius. Unrecognized labels pass through
     * unchanged.
     */
    public static class MetricUnitsConversion implements UnitsConversion {
        @Override
        public String getDistance(float value, String units) {
            // 10 mi gives 16.09, shown as "16 km". 1500 m gives 1.5, shown as "2 km", because the
            // format keeps no decimals.
            if (units.equals("mi")) {
                value *= 1.609344;
                units = "km";
            }
            else if (units.equals("m")) {
                value *= 0.001;
                units = "km";
            }
            return String.format("%1$.0f %2$s", value, units);
        }

        @Override
        public String getPressure(float value, String units) {
            // 29.92 in times 33.86 is about 1013.2, shown as "1013 hPa".
            if (units.equals("in")) {
                value *= 33.8638866667;
                units = "hPa";
            }
            return String.format("%1$.0f %2$s", value, units);
        }

        @Override
        public String getSpeed(float value, String units) {
            // 10 mph gives 4.47, shown as "4 m/s".
            if (units.equals("mph")) {
                value *= 0.4470400004;
                units = "m/s";
            }
            return String.format("%1$.0f %2$s", value, units);
        }

        @Override
        public String getTemperature(float value, String units, boolean append_units) {
            char unit = '?';
            if (units.length() != 0) {
                unit = Character.toUpperCase(units.charAt(units.length() -1));
            }

            // Uses the same last-character rule as the English version. 50 F gives (50−32)×5/9 =
            // 10, shown as "10°C"; 273.15 K gives 0, shown as "0°C".
            switch (unit) {
                case 'C':
                    units = "\u00B0C";
                    break;
                case 'F':
                    value = (value - 32) * 5 / 9;
                    units = "\u00B0C";
                    break;
                case 'K':
                    value -= 273.15f;
                    units = "\u00B0C";
                    break;
            }

            if (append_units) {
                return String.format("%1$.0f%2$s", value, units); 
            }
            else { 
                return String.format("%1$.0f", value);
            }
        }
    }

    /**
     * Neither conversion class has fields, so one shared instance of each serves every caller and
     * thread.
     */
    public static final UnitsConversion ENGLISH_UNITS_CONVERSION = new EnglishUnitsConversion();
    public static final UnitsConversion METRIC_UNITS_CONVERSION = new MetricUnitsConversion();

    // Various BaronTextProducts wrappers

    public static class MetarWrapper {
        /**
         * A display view of one observation report. Each getter reads what it needs inside a try,
         * so a missing sub-object yields "--" or a neutral default instead of an exception.
         * Temperature values below -1000 count as missing readings. The calendar passed in is
         * reused and changed by getIssueTime.
         */
        public MetarWrapper(BaronTextProducts.Metar.Report report,
                            UnitsConversion units,
                            Calendar calendar) {
            this.report = report;
            this.units = units;
            this.calendar = calendar;
        }

        /**
         * If reading the value throws NullPointerException, daytime (true) is assumed.
         */
        public boolean getDaylight() {
            try {
                return report.daylight;
            }
            catch (NullPointerException ex) {
                return true;
            }
        }

        public String getDewPoint() {
            try {
                BaronTextProducts.TemperatureVal val = report.temperature;
                // A dew point below -1000 is a no-reading sentinel. The check runs before
                // conversion so the sentinel is never formatted as a temperature.
                if (val.dew_point < -1000f) {
                    return "--";
                }
                return units.getTemperature(val.dew_point, val.units, true);
            }
            catch (NullPointerException ex) {
                return "--";
            }
        }

        public String getFeelsLike() {
            try {
                float feels_like;
                BaronTextProducts.TemperatureVal val = report.temperature;

                // The heat index wins only when it is present and the air temperature is at least
                // 75°F. getFahrenheit first converts labels of exactly "C" or "K", so 30 C becomes
                // 86 F and the heat index is used. Otherwise the wind chill is used, then the
                // plain temperature, then "--".
                if (val.heat_index > -1000f && getFahrenheit(val.value, val.units) >= 75f) {
                    feels_like = val.heat_index;
                }
                else if (val.wind_chill > -1000f) {
                    feels_like = val.wind_chill;
                }
                else if (val.value > -1000f) {
                    feels_like = val.value;
                }
                else {
                    return "--";
                }

                // All three candidates share the report's temperature units, so one conversion
                // call covers whichever one was chosen.
                return units.getTemperature(feels_like, val.units, true);
            }
            catch (NullPointerException ex) {
                return "--";
            }
        }

        public String getHumidity() {
            try {
                BaronTextProducts.Val val = report.relative_humidity;
                // Humidity is not converted: the value is rounded to a whole number and followed
                // directly by its units string.
                return String.format("%1$.0f%2$s", val.value, val.units);
            }
            catch (NullPointerException ex) {
                return "--";
            }
        }

        public String getIssueTime() {
            try {
                BaronTextProducts.XmlDate time = report.issuetime;
                // Writes the issue time into the constructor's calendar, then formats it in that
                // calendar's zone with minutes and the zone abbreviation. The calendar keeps this
                // time afterwards.
                calendar.setTime(time);
                return timeStr(calendar, true, true);
            }
            catch (NullPointerException ex) {
                return "--";
            }
        }

        public String getPressure() {
            try {
                BaronTextProducts.Val val = report.pressure;
                // Whether a conversion happens depends only on the units string; see
                // UnitsConversion for which labels are recognized.
                return units.getPressure(val.value, val.units);
            }
            catch (NullPointerException ex) {
                return "--";
            }
        }

        public String getTemperature() {
            try {
                BaronTextProducts.Val val = report.temperature;
                // Applies the same below -1000 sentinel as the dew point, checked before
                // conversion.
                if (val.value < -1000f) {
                    return "--";
                }
                return units.getTemperature(val.value, val.units, true);
            }
            catch (NullPointerException ex) {
                return "--";
            }
        }

        public String getVisibility() {
            try {
                BaronTextProducts.Val val = report.visibility;
                return units.getDistance(val.value, val.units);
            }
            catch (NullPointerException ex) {
                return "--";
            }
        }

        public String getWeather() {
            try {
                // Returns the report's own weather text, not text derived from the weather code.
                return report.weather_code.text;
            }
            catch (NullPointerException ex) {
                return "--";
            }

        }

        public int getWeatherCode() {
            try {
                // The code arrives as text. A missing code gives 0; text that is not an integer is
                // logged through the application context and also gives 0.
                return Integer.parseInt(report.weather_code.value);
            }
            catch (NullPointerException ex) {
                return 0;
            }
            catch (NumberFormatException ex) {
                logException(ex, ApplicationContextManager.getInstance().getAppContext());
                return 0;
            }
        }

        public WeatherImageLookupTable.WeatherImageIds getWeatherImages() {
            // Maps the numeric code, including the 0 fallback, to image resources through
            // WeatherImageLookupTable.
            return WeatherImageLookupTable.get(getWeatherCode());
        }

        public String getWind() {
            try {
                BaronTextProducts.WindVal wind = report.wind;
                // A speed of exactly zero is reported as "Calm", with no direction.
                if (wind.speed == 0f) {
                    return "Calm";
                }
                // Rounds degrees to one of sixteen compass points, each 22.5° wide: (dir×4+45)/90
                // equals round(dir/22.5) for non-negative dir. 0 gives 0 ("N"), 22 gives 133/90 =
                // 1 ("NNE"), and 350 gives 1445/90 = 16, the trailing "N" in dirNames. Directions
                // above 371 or below -33 give an index outside the table and fall to the "--"
                // branch.
                int index = (wind.dir * 4 + 45) / 90;
                // The result reads like "NNE 10 mph".
                return String.format("%1$s %2$s", dirNames[index], units.getSpeed(wind.speed, wind.speed_units));
            }
            catch (NullPointerException ex) {
                return "--";
            }
            catch (IndexOutOfBoundsException ex) {
                return "--";
            }
        }

        private final BaronTextProducts.Metar.Report report;
        private final UnitsConversion units;
        private final Calendar calendar;
    }

    /**
     * Formats one hourly forecast entry the same way MetarWrapper formats an observation,
     * returning "--" for missing parts.
     */
    public static class NDFDHourlyWrapper {
        public String getRelativeHumidity() {
            try {
                BaronTextProducts.Val humidity = report.relative_humidity;
                return String.format("%1$.0f%2$s", humidity.value, humidity.units);
            }
            catch (NullPointerException ex) {
                return "--";
            }
        }

        public String getWind() {
            try {
                BaronTextProducts.WindVal wind = report.wind;
                // Uses the same sixteen-point rounding as MetarWrapper.getWind, but has no calm
                // case, so a zero speed still gets a direction, such as "N at 0 mph".
                int index = (wind.dir * 4 + 45) / 90;
                return String.format("%1$s at %2$s", dirNames[index], units.getSpeed(wind.speed, wind.speed_units));
            }
            catch (NullPointerException ex) {
                return "--";
            } catch (IndexOutOfBoundsException e) {
                return "--";
            }
        }

        private BaronTextProducts.NDFDHourly.Report report;
        private UnitsConversion units;
    }

    /**
     * Counts whole days since the epoch in UTC by truncating: 90,000,000 ms gives 1. Division
     * truncates toward zero, so instants shortly before the epoch also give 0.
     */
    public static int getDateCode(Date date) {
        return (int)(date.getTime() / (24 * 60 * 60 * 1000));
    }

    /**
     * The inverse of getDateCode, but it lands on noon UTC of that day rather than midnight: code
     * 1 gives (24+12) h = 129,600,000 ms. The cast to long comes first so that large codes do not
     * overflow in int arithmetic.
     */
    public static Date getDateFromCode(int code) {
        return new Date(((long)code * 24 + 12) * 60 * 60 * 1000);
    }

    /**
     * Writes the medium date and then the time, both in the app context's locale and 12/24-hour
     * setting. These formatters use the default time zone, not the calendar's own zone.
     */
    public static String dateTimeStr(Calendar localTime) {
        SybeMexApplication instance = SybeMexApplication.getInstance();
        Context appContext = instance.getApplicationContext();

        return DateFormat.getMediumDateFormat(appContext).format(localTime.getTime()) +
               " " + DateFormat.getTimeFormat(appContext).format(localTime.getTime());
    }

    /**
     * Returns true only when Play services and Maps both initialize. On failure it may show a
     * dialog whose button notifies listener and starts the recovery flow with requestCode.
     */
    public static boolean checkGoogleMaps(Activity activity,
                                          int requestCode,
                                          GooglePlayCheckListener listener) {
        return new GooglePlayChecker(activity, requestCode, listener).checkAvailable();
    }

    public static void shareApp(Activity activity) {
        // The message and subject are formatted with Locale.US, so the device locale cannot change
        // the fixed English text or the placeholders.
        final String msg = String.format(Locale.US, "I just downloaded a new weather app from %1$s and it's really slick! I thought you might like to try it out too. You can download it from the Google Play store here %2$s",
            activity.getString(R.string.app_name),
            activity.getString(R.string.playStoreURL));
        final String url = String.format(Locale.US, "mailto:");

        // ACTION_SENDTO with a bare mailto: URI limits the chooser to apps that handle mail and
        // leaves the recipient for the user to enter.
        Intent share = new Intent(Intent.ACTION_SENDTO);
        share.setType("text/plain");
        share.setData(Uri.parse(url));
        share.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.US, "Have you seen %1$s?", activity.getString(R.string.app_name)));
        share.putExtra(Intent.EXTRA_TEXT, msg);
        activity.startActivity(Intent.createChooser(share, "Share App"));
    }

    /**
     * Opens a mail draft to the support address. The body carries diagnostics: SDK level, app
     * version, user id, subscription id, device name and device token, optionally followed by the
     * contents of the app's log file.
     */
    public static void emailSupport(Activity activity, boolean include_log, String link_url) {
        String version;

        try {
            PackageInfo pkg_info = activity.getPackageManager().getPackageInfo(
                activity.getPackageName(),
                0
            );
            // Combines the installed package's version name with VersionManager's version. If the
            // package lookup fails, only the latter is used, in parentheses.
            version = pkg_info.versionName + " (" + VersionManager.version.toString() + ")";
        }
        catch (PackageManager.NameNotFoundException ex) {
            version = "(" + VersionManager.version.toString() + ")";
        }

        int sdk = android.os.Build.VERSION.SDK_INT;

        SybeMexApplication instance = SybeMexApplication.getInstance();
        String alertCredentialHostname = activity.getString(R.string.hostName);
        String alertCredentialKey = activity.getString(R.string.baronKeystoreKey);
        instance.getPrefsDatabase().getAlertCredentials(alertCredentialHostname, alertCredentialKey);

        // Missing identifiers get placeholders so the format below always has a value: the token
        // becomes "undefined", the subscription becomes empty, and the user id becomes "Unknown".
        String apid = BaronForecast.getInstance().getDeviceToken();
        if (apid == null) {
            apid = "undefined";
        }

        String saftnet = BaronForecast.getInstance().getSubscriptionID();
        if (saftnet == null) {
            saftnet = "";
        }

        final Pair<String, String> auth = instance.getPrefsDatabase().getAuth(alertCredentialHostname, alertCredentialKey);
        String user_id;
        if (auth == null || auth.first == null) {
            user_id = "Unknown";
        }
        else {
            user_id = auth.first;
        }

        String deviceName = getDeviceName();

        // Lines are separated by "<br/>" tags written into the text, after a leading "---" divider
        // that sets them apart from whatever the user types above.
        String body = String.format(Locale.US,
            "\n\n---\nSDK version: %1$d<br/><br/>App version: %2$s<br/><br/>User ID: %3$s<br/><br/>SAF-T-Net ID: %4$s<br/><br/>Device Type: %5$s<br/><br/>APID: %6$s<br/>",
            sdk, version, user_id, saftnet, deviceName, apid);

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String log = "";

        if (include_log) {
            // Only append the log if it exists and is readable!
            File dir = activity.getFilesDir();
            // The same file is then opened by name through openFileInput, which resolves to this
            // files directory.
            File logFile = new File(dir, "BaronForecastLog.txt");

            if (logFile.exists() && logFile.canRead()) {
                try {
                    FileInputStream stream = activity.openFileInput("BaronForecastLog.txt");

                    if (stream != null) {
                        InputStreamReader inputStreamReader = new InputStreamReader(stream);
                        BufferedReader reader = new BufferedReader(inputStreamReader);
                        String nextLine = "";
                        StringBuilder buf = new StringBuilder();
                        try {
                            // Lines are joined again with "\n", so other line-ending styles in the
                            // file become plain newlines.
                            while ((nextLine = reader.readLine()) != null) {
                                buf.append(nextLine).append("\n");
                            }
                            stream.close();
                            log = buf.toString();
                        }
                        catch (java.io.IOException e) {
                            // A failed read leaves the last line read as the log
                            log = nextLine;
                        }
                    }
                }
                catch (java.io.IOException e) {
                }
            }
        }

        // Diagnostics always come first. Without a log, or when the file could not be opened, only
        // the body and trailing newlines remain.
        log = body + "\n\n\n" + log;

        // Each value is percent-encoded once (RFC 6068), as mail apps decode it, so the body's
        // "&", "=", "#", "%" and line breaks come through.
        intent.setData(Uri.parse("mailto:" + Uri.encode(activity.getString(R.string.supportAddress))
                                 + "?subject=" + Uri.encode("Service Request for Android") 
                                 + "&body=" + Uri.encode(log)));
        // The chooser title mentions the log whenever one was requested, even if the file turned
        // out to be missing.
        activity.startActivity(Intent.createChooser(intent, "Email Support"
                                                    + (include_log ? " - log attached" : "")));
    }

    /**
     * Download the product config file, using the stored ETag and Last-Modified values
     * to skip the download when it has not changed.
     */
    public static void fetchRemoteProductConfigFile(Context context, String url, String fileName, String prefsKey)
            throws IOException {
        // The validators live in the "settings" preferences under prefsKey + ".etag" and prefsKey
        // + ".modified", so each prefsKey keeps its own pair.
        URI uri = URI.create(url);
        AbstractHttpClient client = new DefaultHttpClient();
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String etag = prefs.getString(prefsKey + ".etag", "");
        String lastModified = prefs.getString(prefsKey + ".modified", "");
        HttpGet request = new HttpGet(uri);
        SharedPreferences.Editor editor = prefs.edit();
        // Whether a local copy exists is judged by productConfig.json in the app's files
        // directory, whatever fileName is. Without that file no validators are sent, so the server
        // has to return the full content.
        boolean exists = context.getFileStreamPath("productConfig.json").exists();

        Logger.dLog("BaronWx:Util", "SybeMexConfig! Checking updates", context);

        // Each validator is sent only when it was stored and the local copy exists; when both are
        // known, both headers go out.
        if (etag.length() != 0 && exists) {
            Logger.dLog("BaronWx:Util", String.format("SybeMexConfig! ETag was set, adding to header %s", etag), context);
            request.addHeader("If-None-Match", etag);
        }
        if (lastModified.length() != 0 && exists) {
            Logger.dLog("BaronWx:Util", String.format("SybeMexConfig! Last-Modified was set, adding to header %s", lastModified), context);
            request.addHeader("If-Modified-Since", lastModified);
        }

        // Blocks until the response arrives and throws IOException on network failure. Nothing in
        // preferences changes when it throws, because the editor is never committed.
        HttpResponse response = client.execute(request);

        // A 304 counts as up to date only when the local copy exists. Any other case besides 200,
        // such as a 304 with no file or a 404, leaves files and validators untouched, although
        // LastUpdate is still stamped below.
        if (response.getStatusLine().getStatusCode() == 304 && exists) {
            Logger.dLog("BaronWx:Util", "SybeMexConfig! Content wasn't changed", context);
        }
        else if (response.getStatusLine().getStatusCode() == 200) {
            Logger.dLog("BaronWx:Util", "SybeMexConfig! Found Update", context);
            // The body goes to a temporary name first. If writeTo throws, the exception leaves
            // after the stream is closed and before the rename, so the current file stays in
            // place.
            String tempName = fileName + ".tmp";
            FileOutputStream stream = context.openFileOutput(tempName, Context.MODE_PRIVATE);
            try {
                response.getEntity().writeTo(stream);
            } finally {
                stream.close();
            }

            File tempFile = context.getFileStreamPath(tempName);
            File targetFile = context.getFileStreamPath(fileName);
            // The existing target is deleted first so that renameTo can move the new file into its
            // place.
            targetFile.delete();
            tempFile.renameTo(targetFile);

            // Validators are replaced with the new response's values, or removed when the response
            // has none, so old values are never paired with new content. HttpClient matches header
            // names regardless of case.
            Header lastModifiedHeader = response.getLastHeader("Last-Modified");
            Header etagHeader = response.getLastHeader("Etag");
            if (etagHeader != null) {
                editor.putString(prefsKey + ".etag", etagHeader.getValue());
            }
            else {
                editor.remove(prefsKey + ".etag");
            }
            if (lastModifiedHeader != null) {
                editor.putString(prefsKey + ".modified", lastModifiedHeader.getValue());
            }
            else {
                editor.remove(prefsKey + ".modified");
            }
        }

        // Stamped after every request that completes, including unchanged and unexpected
        // responses, so it records the last check rather than the last download. commit writes
        // synchronously.
        editor.putLong(prefsKey + ".LastUpdate", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Download the UI archive, using the stored ETag and Last-Modified values
     * to skip the download when it has not changed.
     */
    public static void fetchRemoteUIConfigFile(Context context, String url, String fileName, String prefsKey)
            throws IOException {
        URI uri = URI.create(url);
        AbstractHttpClient client = new DefaultHttpClient();
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String etag = prefs.getString(prefsKey + ".etag", "");
        String lastModified = prefs.getString(prefsKey + ".modified", "");
        HttpGet request = new HttpGet(uri);
        SharedPreferences.Editor editor = prefs.edit();
        // Works the same way as fetchRemoteProductConfigFile, except that existence is judged by
        // ui.zip, whatever fileName is.
        boolean exists = context.getFileStreamPath("ui.zip").exists();

        Logger.dLog("BaronWx:Util", "SybeMexConfig! Checking updates", context);

        if (etag.length() != 0 && exists) {
            Logger.dLog("BaronWx:Util", String.format("SybeMexConfig! ETag was set, adding to header %s", etag), context);
            request.addHeader("If-None-Match", etag);
        }
        if (lastModified.length() != 0 && exists) {
            Logger.dLog("BaronWx:Util", String.format("SybeMexConfig! Last-Modified was set, adding to header %s", lastModified), context);
            request.addHeader("If-Modified-Since", lastModified);
        }

        HttpResponse response = client.execute(request);

        if (response.getStatusLine().getStatusCode() == 304 && exists) {
            Logger.dLog("BaronWx:Util", "SybeMexConfig! Content wasn't changed", context);
        }
        else if (response.getStatusLine().getStatusCode() == 200) {
            Logger.dLog("BaronWx:Util", "SybeMexConfig! Found Update", context);
            String tempName = fileName + ".tmp";
            FileOutputStream stream = context.openFileOutput(tempName, Context.MODE_PRIVATE);
            try {
                // A 200 response without an entity still produces an empty temporary file, which
                // then replaces the target.
                if (response.getEntity() != null) {
                    response.getEntity().writeTo(stream);
                }
            } finally {
                stream.close();
            }

            File tempFile = context.getFileStreamPath(tempName);
            File targetFile = context.getFileStreamPath(fileName);
            targetFile.delete();
            tempFile.renameTo(targetFile);

            Header lastModifiedHeader = response.getLastHeader("Last-Modified");
            Header etagHeader = response.getLastHeader("Etag");
            if (etagHeader != null) {
                editor.putString(prefsKey + ".etag", etagHeader.getValue());
            }
            else {
                editor.remove(prefsKey + ".etag");
            }
            if (lastModifiedHeader != null) {
                editor.putString(prefsKey + ".modified", lastModifiedHeader.getValue());
            }
            else {
                editor.remove(prefsKey + ".modified");
            }
        }

        editor.putLong(prefsKey + ".LastUpdate", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Show the places button as the action bar's custom view and return that view.
     */
    public static View showPlacesButton(AppCompatActivity act) {
        // The activity must have a support action bar, since getSupportActionBar returns null
        // otherwise.
        final ActionBar bar = act.getSupportActionBar();

        bar.setCustomView(R.layout.ab_location_button);

        // The mask limits the change to the custom-view bit and leaves the title, home and other
        // display flags as they were.
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);

        return bar.getCustomView();
    }

    /**
     * Hide the places button when it should not be shown, like from an About screen.
     */
    public static void hidePlacesButton(AppCompatActivity act) {
        final ActionBar bar = act.getSupportActionBar();

        // Clears only the custom-view bit. The view stays set on the bar and comes back if the bit
        // is set again.
        bar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    public static Locale getCurrentLocale(Context context) {
        // Returns the first locale in the configuration's list, the user's top preference, read
        // through the compat wrapper that also works on older API levels.
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
    }

    /**
     * Shows one fragment per action-bar tab. The fragment is created on first selection, then
     * attached and detached on later switches so its state survives. The tag links this listener
     * to a fragment that the FragmentManager restores.
     */
    public static class TabListener<T extends Fragment> implements ActionBar.TabListener {        
        private final AppCompatActivity activity;
        private final String tag;
        private final Class<T> fragmentClass;
        private final Bundle arguments;
        private Fragment fragment = null;
        
        public TabListener(AppCompatActivity activity, String tag, Class<T> fragment) {
            this(activity, tag, fragment, null);
        }

        public TabListener(AppCompatActivity activity, String tag, Class<T> fragment, Bundle args) {
            this.activity = activity;
            this.tag = tag;
            this.fragmentClass = fragment;
            this.arguments = args;
            
            // If our fragment is already created (due to configuration changes), then it may be around
            // in an incorrect state.  This it is a good idea to detach the fragment for now until the
            // user selects this tab.
            final FragmentManager fragman = activity.getSupportFragmentManager();
            this.fragment = fragman.findFragmentByTag(tag);
            if (this.fragment != null && !this.fragment.isDetached()) {
                final FragmentTransaction transact = fragman.beginTransaction();
                transact.detach(this.fragment);
                // Committed at once in the constructor, outside any tab transaction, so a restored
                // fragment is hidden before the first onTabSelected.
                transact.commit();
            }
        }
        
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transact) {
            // Create the fragment if it does not exist yet, otherwise simply attach it.
            if (fragment == null) {
                // Instantiated by class name with the stored arguments and added to the activity's
                // content view under tag, so a later recreation finds it again.
                fragment = Fragment.instantiate(activity, fragmentClass.getName(), arguments);
                transact.add(android.R.id.content, fragment, tag);
            }
            else {
                transact.attach(fragment);
            }
        }
        
        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transact) {
            // Detaching keeps the fragment instance and its saved state in the manager while
            // destroying its view.
            if (fragment != null) {
                transact.detach(fragment);
            }
        }
        
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transact) {
            // We don't need to do anything here
        }
    }

    /**
     * Holds the inputs for one availability check so that the dialog's button handler can reach
     * the activity, the request code and the listener.
     */
    private static class GooglePlayChecker {
        public final Activity activity;
        public final int requestCode;
        public final GooglePlayCheckListener listener;

        public GooglePlayChecker(Activity activity, int requestCode, GooglePlayCheckListener listener) {
            this.activity = activity;
            this.requestCode = requestCode;
            this.listener = listener;
        }

        public boolean checkAvailable() {
            int status;
            boolean available;

            try {
                status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
                Dialog error_dialog = null;

                // Success also requires Maps to initialize. Three known failures get the app's own
                // styled dialog with a specific button label; any other code uses the Play
                // services library's dialog.
                switch (status) {
                    case ConnectionResult.SUCCESS:
                        // Make sure GoogleMaps works as well.
                        available = MapsInitializer.initialize(activity) == ConnectionResult.SUCCESS;
                        return available;

                    case ConnectionResult.SERVICE_MISSING:
                        error_dialog = buildErrorDialog(R.string.googlePlayServices, R.string.googlePlayNotPresent,
                            R.string.getGooglePlayServices, status);
                        break;
                    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                        error_dialog = buildErrorDialog(R.string.googlePlayServices, R.string.googlePlayNeedsUpdate,
                            R.string.updateGooglePlayServices, status);
                        break;
                    case ConnectionResult.SERVICE_DISABLED:
                        error_dialog = buildErrorDialog(R.string.googlePlayServices, R.string.googlePlayDisabled,
                            R.string.enableGooglePlayServices, status);
                        break;
                    default:
                        error_dialog = GooglePlayServicesUtil.getErrorDialog(status, activity, requestCode);
                        break;
                }

                // Reached only for failure codes, so the method returns false after showing the
                // dialog.
                error_dialog.show();
                available = false;
            }
            catch (NoClassDefFoundError ex) {
                available = false;
            }
            catch (ExceptionInInitializerError ex) {
                available = false;
            }
            return available;
        }

        /**
         * Builds on createMessageDialog by relabelling its OK button and replacing its
         * dismiss-only handler. The new handler notifies listener, then sends the pending intent
         * that resolves error_code, then dismisses. A cancelled pending intent is ignored and the
         * dialog still closes.
         */
        private Dialog buildErrorDialog(int title_id, int message_id, int button_id, final int error_code) {
            final PendingIntent pendingIntent = GooglePlayServicesUtil.getErrorPendingIntent(error_code, activity, requestCode);
            final Dialog dialog = createMessageDialog(activity, title_id, message_id);
            Button button = dialog.findViewById(R.id.okButton);
            button.setText(button_id);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (listener != null) {
                            listener.onUpdateButtonClicked();
                        }
                        pendingIntent.send();
                    }
                    catch (PendingIntent.CanceledException ex) {
                    }
                    dialog.dismiss();
                }
            });
            return dialog;
        }
    }

    /**
     * Listener for clicks on the Google Play services error dialog's update button.
     */
    public static interface GooglePlayCheckListener {
        void onUpdateButtonClicked();
    }

    /**
     * Remove the view from its parent, if it has one.
     */
    public static void yankFromParent(View v) { 
        if (v == null) {
            return;
        }

        ViewParent parent = v.getParent();
        // Only a ViewGroup parent can remove a child; a view attached to any other kind of parent
        // is left where it is.
        if (parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeView(v);
        }
    }

    /**
     * An Executor that runs at most maxWorkers tasks at a time on the shared scheduler and queues
     * the rest in FIFO order. Each worker is a loop that keeps taking queued tasks, so extra tasks
     * do not create extra scheduler jobs.
     */
    public static class TaskGate implements Executor {
        /**
         * Counts the workers that were submitted and have not finished. It changes only under this
         * object's lock, in execute and getTask.
         */
        private int activeWorkers = 0;
        private final LinkedList<Runnable> taskQueue = new LinkedList<Runnable>();
        private final ScheduledThreadPoolExecutor scheduler;
        private final int maxWorkers;

        public TaskGate(ScheduledThreadPoolExecutor exec, int maxWorkers) {
            this.scheduler = exec;
            this.maxWorkers = maxWorkers;
        }

        /**
         * Decrementing inside the same synchronized call that finds the queue empty keeps the
         * count right. A concurrent execute either adds its task before this check, so this worker
         * takes it, or adds it afterwards, sees the lower count and starts a new worker.
         */
        private synchronized Runnable getTask() {
            if (taskQueue.isEmpty()) {
                --activeWorkers;
                return null;
            }
            else {
                return taskQueue.pop();
            }
        }

        /**
         * Example with maxWorkers 2: five quick calls start two workers and queue five tasks. The
         * two workers drain all five between them, and no third worker starts.
         */
        @Override
        public synchronized void execute(Runnable task) {
            taskQueue.add(task);
            if (activeWorkers < maxWorkers) {
                scheduler.execute(new TaskGateWorker());
                ++activeWorkers;
            }
        }

        /**
         * The delay runs on the scheduler itself. When it fires, the task only enters the queue,
         * so delayed tasks still respect the worker limit; i is the delay in timeUnit.
         */
        public void schedule(final Runnable task, int i, TimeUnit timeUnit) {
            scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        TaskGate.this.execute(task);
                    }
                }, i, timeUnit);
        }

        private class TaskGateWorker implements Runnable {
            @Override
            public void run() {
                Runnable task;

                // The loop ends when getTask returns null, and by then getTask has already taken
                // this worker out of the count.
                while ((task = getTask()) != null) {
                    try {
                        task.run();
                    }
                    catch (Exception ex) {
                        Logger.eLog("BaronWx:Util", "Background task failed", ex, ApplicationContextManager.getInstance().getAppContext());
                    }
                }
            }
        }
    }

    public static interface Reservation {
        void release();
    }

    /**
     * Show the given icon, or hide the view when there is no icon.
     */
    public static void setIconImage(ImageView view, int id) {
        // Both 0 and -1 mean no icon. INVISIBLE rather than GONE keeps the view's space, so the
        // layout around it does not shift.
        if (id == -1 || id == 0) {
            view.setVisibility(View.INVISIBLE);
        }
        else {
            view.setVisibility(View.VISIBLE);
            view.setImageResource(id);
        }
    }
    
    /**
     * Log encapsulated exceptions as error messages.
     */
    static void logException(Exception e, Context context) {
        // Logs only toString (the class and message), not the stack trace.
        Logger.eLog("BaronWx:Util", e.toString(), context);
    }

    /**
     * Round to the nearest multiple of ten
     */
    public static float roundToTen(float x) {
        // Math.round on a float rounds halves toward positive infinity and returns an int: 45
        // gives 4.5, then 5, then 50, while -45 gives -4.5, then -4, then -40.
        return Math.round(x/10) * 10.0f;
    }

    /**
     * Convert input temperature to Fahrenheit, if necessary
     */
    static float getFahrenheit(float temp, String units) {
        // Matches the whole units string, case-sensitively, unlike UnitsConversion, which reads
        // only the last character. Any other label is returned unchanged, as if already
        // Fahrenheit; 25 C gives 77.
        if (units.equals("C")) {
            temp = temp * 9 / 5 + 32;
        }
        else if (units.equals("K")) {
            temp = (temp - 273.15f) * 9 / 5 + 32;
        }
        return temp;
    }

    /**
     * De-camel case the input string
     */
    public static String fromCamelCaseToHumanReadable(String input) {
        String output = input;
        // Inserts a space before each character that changes when lower-cased, then steps past it:
        // "windSpeed" becomes "wind Speed". A leading capital also gets a space, so "WindSpeed"
        // becomes " Wind Speed", and consecutive capitals are split one by one ("ABc" becomes " A
        // Bc"). Lower-casing uses the default locale.
        for (int i = 0; i < output.length(); ++i) {
            if (output.charAt(i) != output.toLowerCase().charAt(i)) {
                output = output.substring(0, i) + " " + output.substring(i);
                ++i;
            }
        }

        return output;
    }

    /**
     * Decodes a Bitmap from a raw resource.
     */
    public static Bitmap getImage(Context context, int fileId)
    {
        // Create an input stream from the resource image
        InputStream is = context.getResources().openRawResource(fileId);

        try {
            // decodeStream returns null for data it cannot decode; the finally block closes the
            // resource stream in every case.
            return BitmapFactory.decodeStream(is);
        }
        finally {
            safeClose(is);
        }
    }

    /**
     * Swallows the IOException from close, for cleanup where a failed close has no useful
     * handling.
     */
    public static void safeClose(Closeable stream) {
        try {
            stream.close();
        }
        catch (IOException ex) {
        }
    }

    /**
     * Format an article by slapping all the pieces together into one blob of HTML.
     */
    public static String formatArticle(String title, String byline, String text) {
        // Title and byline are inserted as given, so they may carry markup, and text must already
        // be HTML. A null byline leaves out the byline list entirely.
        StringBuilder html = new StringBuilder();

        html
            .append("<h2>")
            .append(title)
            .append("</h2>");

        if (byline != null) {
            html
                .append("<ul class=\"byline\"><li>")
                .append(byline)
                .append("</li></ul>");
        }

        html.append(text);

        return html.toString();
    }

    /**
     * Remembers the zone id it last applied, so repeated requests for the same zone skip
     * setTimeZone. Null selects the device's default zone.
     */
    private static class TimeZoneCalendar extends GregorianCalendar {
        public void setZoneId(String zid) {
            if (zid == null) {
                // Switches back to the default only when a named zone was in use; the default is
                // read at that moment.
                if (zoneId != null) {
                    zoneId = null;
                    setTimeZone(TimeZone.getDefault());
                }
            }
            else if (!zid.equals(zoneId)) {
                zoneId = zid;
                // TimeZone.getTimeZone gives GMT for an id it does not recognize, and the
                // unrecognized id is still remembered.
                setTimeZone(TimeZone.getTimeZone(zid));
            }
        }

        private String zoneId = null;
    }

    /**
     * Gives each thread its own calendar, because Calendar objects are mutable and not meant for
     * concurrent use. The raw ThreadLocal type is why getLocalCalendar needs a cast.
     */
    private static class CalendarThreadLocal extends ThreadLocal {

        @Override
        public Object initialValue() {
            return new TimeZoneCalendar();
        }
    }

    private static final CalendarThreadLocal calendarHolder = new CalendarThreadLocal();

    /**
     * Returns the calling thread's single shared calendar, switched to zoneId, still holding
     * whatever time it last had. The next call on the same thread changes the zone of that same
     * object, so callers must not keep it across other calls and should set the time after the
     * zone is chosen.
     */
    public static Calendar
    getLocalCalendar(String zoneId) {
        TimeZoneCalendar calendar = (TimeZoneCalendar)calendarHolder.get();
        calendar.setZoneId(zoneId);
        return calendar;
    }

    // Capitalize the first character of the input string
    private static String capitalizeFirst(String input) {
        // Null and empty input both give an empty string. Otherwise only the first character is
        // upper-cased and the rest is kept: "phone" becomes "Phone".
        if (input == null || input.length() == 0) {
            return "";
        }
        // Capitalize the first letter
        final char firstChar = input.charAt(0);
        if (Character.isUpperCase(firstChar)) {
            return input;
        }
        else {
            return Character.toUpperCase(firstChar) + input.substring(1);
        }
    }

    public static void
    setupAd(AppCompatActivity act, int pageId, int adPosition, boolean forceBanner) {
        FragmentManager manager = act.getSupportFragmentManager();
        addAdForPage(manager, pageId, adPosition, forceBanner);
    }

    public static void
    setupAd(Fragment frag, View view) {
        setupAd(frag, view, 0);
    }
    public static void
    setupAd(Fragment frag, View view, int adPosition) {
        setupAd(frag, view, adPosition, false);
    }

    public static void
    setupAd(Fragment frag, String adUnit, boolean forceBanner) {
        FragmentManager manager = frag.getChildFragmentManager();
        addAdFragment(manager, adUnit, forceBanner);
    }

    public static void
    setupAd(Fragment frag, View view, int adPosition, boolean forceBanner) {
        FragmentManager manager = frag.getChildFragmentManager();
        Bundle args = frag.getArguments();
        int pageId = args.getInt("page_id");
        addAdForPage(manager, pageId, adPosition, forceBanner);
    }
    private static void
    addAdForPage(FragmentManager manager, int pageId, int adPosition, boolean forceBanner) {
        String adUnit = null;

        if (pageId >= 0 && SybeMexApplication.getInstance().config.pages.size() > pageId) {
            PageModel page = SybeMexApplication.getInstance().config.pages.get(pageId);

            if (page != null && page.ad_list.size() > 0) {
                List<BSAdInfo> adList = page.ad_list;

                if (adPosition < 0 || adPosition >= adList.size()) {
                    adPosition = page.ad_list.size() - 1;
                }

                adUnit = adList.get(adPosition).getAdNetworkKey();
            }
        }

        addAdFragment(manager, adUnit, forceBanner);
    }

    /**
     * Add an ad fragment to the specified fragment's fragment manager.
     */
    private static void
    addAdFragment(FragmentManager manager, String adUnit, boolean forceBanner) {
        if (adUnit == null) {
            return;
        }

        // An existing fragment in the container is kept, even when it is for a different unit, so
        // repeated setup calls, for example after recreation, neither stack nor swap ads.
        Fragment adFragment = manager.findFragmentById(R.id.adContainer);

        if (adFragment == null) {
            // create it
            Bundle adArgs = new Bundle();
            adArgs.putString("unit", adUnit);
            adArgs.putBoolean("forceBanner", forceBanner);
            adFragment = new AdViewFragment();
            adFragment.setArguments(adArgs);
            FragmentTransaction transaction = manager.beginTransaction();
            // commit only schedules the transaction; the manager runs it later on the main thread.
            transaction.replace(R.id.adContainer, adFragment);
            transaction.commit();
        }
    }

    public static ArrayList<BSAdInfo> 
    setupAdsForForecast(ForecastViewFragment frag) {
        ArrayList<BSAdInfo> ads = null;
        Bundle args = frag.getArguments();
        int pageId = args.getInt("page_id");

        if (pageId >= 0 && SybeMexApplication.getInstance().config.pages.size() > pageId) {
            PageModel page = SybeMexApplication.getInstance().config.pages.get(pageId);

            if (page != null && page.ad_list.size() > 0) {
                List<BSAdInfo> adList = page.ad_list;
                ads = new ArrayList<BSAdInfo>();

                for (int i = 0; i < adList.size(); i++) {
                    if (adList.get(i) != null) {
                        ads.add(adList.get(i));
                    }
                }
            }
        }

        return ads;
    }
    
    public static String[] getNames(Object[] list) {
        // Returns an array of the same length and order as list, each entry replaced by its
        // toString; enum constants, for example, become their names.
        String[] result = new String[list.length];
        for (int i = 0; i < list.length; ++i) {
            result[i] = list[i].toString();
        }
        return result;
    }

    /**
     * Returns a Dialog object containing a message with an ok button.
     * 
     * @param context
     *            Context for the new dialog
     * @param title
     *            Title of the dialog box (must be a string resource)
     * @param message
     *            Message text for the dialog box (must be a string resource)
     * @return Dialog object
     */
    public static Dialog createMessageDialog(Context context, int title, int message) {
        // The dialog is not shown here, so callers must call show(). Its OK button only dismisses
        // the dialog, and buildErrorDialog replaces that handler.
        final Dialog dialog = new Dialog(context, R.style.BaronWxDialogTheme);
        dialog.setContentView(R.layout.message_box);
        dialog.setTitle(title);
        ((TextView) dialog.findViewById(R.id.message)).setText(message);
        ((Button) dialog.findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        return dialog;
    }
    
    /**
     * Execute an async task, using an alternative executor if possible.
     */
    public static <P> void executeTask(Executor exec, AsyncTask<P, ?, ?> task, P... params) {
        // From Honeycomb on, AsyncTask.execute runs tasks one at a time on a shared serial
        // executor, so the given executor is used instead. On older versions exec is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            runOnExecutor(exec, task, params);
        } else {
            task.execute(params);
        }
    }

    /**
     * Workhorse function for executeTask().
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static <P> void runOnExecutor(Executor exec, AsyncTask<P, ?, ?> task, P[] params) {
        // Kept in its own annotated method so that the version check covers the single call that
        // needs Honeycomb.
        task.executeOnExecutor(exec, params);
    }

    /**
     * Rebuilds a Bundle that BundleSerializer wrote under the same name. For the name "state",
     * each key k is stored as "state.k", its DataType ordinal as "state.k.vt", and the key list as
     * the string set "state.__allkeys__". A nested bundle under k uses "state.k." as its own
     * prefix.
     */
    public static class BundleDeserializer {
        private final SharedPreferences preferences;
        private final String keyPrefix;

        public BundleDeserializer(String name, SharedPreferences preferences) {
            // The dot is part of the prefix, so a nested reader created from "state.k" reads
            // entries such as "state.k.x".
            this.keyPrefix = name + ".";
            this.preferences = preferences;
        }

        @SuppressLint("NewApi")
        public Bundle read() {
            DataType[] enum_values = DataType.values();
            Bundle result = new Bundle();
            Set<String> keys = null;

            try {
                // A null bundle was written as a plain string in this slot, so getStringSet throws
                // ClassCastException. That case and a missing entry both give an empty bundle.
                keys = preferences.getStringSet(keyPrefix + "__allkeys__", null);
            }
            catch (ClassCastException ex) {
            }

            if (keys == null) {
                return result;
            }

            for (String key : keys) {
                key = keyPrefix + key;

                // Stored names ending in ".vt" are skipped, so a bundle key with that ending does
                // not come back.
                if (key.endsWith(".vt")) {
                    continue;
                }

                // Keys with no valid type marker are left out of the result; this includes values
                // of types the serializer does not store, whose keys are still listed.
                int val_type = preferences.getInt(key + ".vt", -1);
                if (val_type >= 0 && val_type < enum_values.length) {
                    putEntry(result, key, key.substring(keyPrefix.length()), enum_values[val_type]);
                }
            }

            return result;
        }

        /**
         * The defaults (false, 0 or an empty string) apply only when a value entry is missing even
         * though its type marker exists.
         */
        private void putEntry(Bundle bundle, String key, String bundle_key, DataType type) {
            switch (type) {
                case BOOLEAN:
                {
                    boolean value = preferences.getBoolean(key, false);
                    bundle.putBoolean(bundle_key, value);
                    break;
                }

                case INT:
                {
                    int value = preferences.getInt(key, 0);
                    bundle.putInt(bundle_key, value);
                    break;
                }

                case LONG:
                {
                    long value = preferences.getLong(key, 0);
                    bundle.putLong(bundle_key, value);
                    break;
                }

                case FLOAT:
                {
                    float value = preferences.getFloat(key, 0);
                    bundle.putFloat(bundle_key, value);
                    break;
                }

                case STRING:
                {
                    String value = preferences.getString(key, "");
                    bundle.putString(bundle_key, value);
                    break;
                }

                case BUNDLE:
                {
                    // Recurses with the full stored key as the new name, matching the prefix used
                    // by writeNestedBundle.
                    Bundle value = new BundleDeserializer(
                        key, preferences
                    ).read();
                    bundle.putBundle(bundle_key, value);
                    break;
                }
            }
        }
    }

    /**
     * Writes a Bundle's boolean, int, long, float, String and nested Bundle values into an editor,
     * using the layout BundleDeserializer reads. Other value types are skipped, but their keys
     * still appear in the key list. Nothing is committed here; the caller must apply or commit the
     * editor.
     */
    public static class BundleSerializer {
        private SharedPreferences.Editor editor;
        private final String keyPrefix;

        public BundleSerializer(String name, SharedPreferences.Editor editor) {
            this.keyPrefix = name + ".";
            this.editor = editor;
        }

        @SuppressLint("NewApi")
        public void write(Bundle bundle) {
            String allKeysKey = keyPrefix + "__allkeys__";

            if (bundle == null) {
                // Marks a null bundle with a string in the key-list slot, which the reader treats
                // as an empty bundle.
                editor.putString(allKeysKey, "");
                return;
            }

            Set<String> keys = bundle.keySet();

            for (String key : keys) {
                Object value = bundle.get(key);
                String store_key = keyPrefix + key;

                // Each boxed type is tested on its own, so each keeps its own marker. A Double or
                // a Short matches none of the tests and is not stored.
                if (value instanceof Boolean) {
                    Boolean bvalue = (Boolean)value;
                    editor.putBoolean(store_key, bvalue);
                    writeType(store_key, DataType.BOOLEAN);
                }
                else if (value instanceof Integer) {
                    Integer ivalue = (Integer)value;
                    editor.putInt(store_key, ivalue);
                    writeType(store_key, DataType.INT);
                }
                else if (value instanceof Long) {
                    Long lvalue = (Long)value;
                    editor.putLong(store_key, lvalue);
                    writeType(store_key, DataType.LONG);
                }
                else if (value instanceof Float) {
                    Float fvalue = (Float)value;
                    editor.putFloat(store_key, fvalue);
                    writeType(store_key, DataType.FLOAT);
                }
                else if (value instanceof String) {
                    String svalue = (String)value;
                    editor.putString(store_key, svalue);
                    writeType(store_key, DataType.STRING);
                }
                else if (value instanceof Bundle) {
                    writeNestedBundle(store_key, (Bundle)value);
                }
            }

            // The key set is written last and contains every key of the bundle. String sets need
            // API 11, which is the reason for the lint suppression.
            editor.putStringSet(allKeysKey, keys); 
        }

        private void writeType(String key, DataType type) {
            // Type markers are stored as enum ordinals: in the current order, BOOLEAN is 0 and
            // BUNDLE is 5.
            editor.putInt(key + ".vt", type.ordinal());
        }

        private void writeNestedBundle(String key, Bundle bundle) {
            // The nested writer shares the same editor and takes the full stored key as its name.
            // A child k inside "state" therefore lands under "state.k." with its own
            // "__allkeys__", and the BUNDLE marker goes on "state.k.vt".
            new BundleSerializer(key, editor).write(bundle);
            writeType(key, DataType.BUNDLE);
        }
    }

    /**
     * A sleep that can be cut short by stop(), so that a worker thread can be cancelled in a timely fashion.
     */
    public static class MyThreadControl {
        /**
         * Waits up to duration milliseconds on this object's monitor. Returns true when the wait
         * ends without a stop, and false if stop came before or during the wait or the thread was
         * interrupted. wait(0) waits with no limit until stop is called, and a negative duration
         * throws IllegalArgumentException.
         */
        public synchronized boolean sleep(int duration) {
            if (!stopped) {
                try {
                    wait(duration);
                    return !stopped;
                }
                catch (InterruptedException e) {
                    return false;
                }
            } else {
                return false;
            }
        }

        /**
         * Sets the flag and wakes one waiting thread, and every later sleep returns false at once.
         * The flag is never reset, so an instance cannot be reused after stop.
         */
        public synchronized void stop() {
            stopped = true;
            notify();
        }

        /**
         * The synchronized methods read and write this flag under the object's lock.
         */
        boolean stopped = false;
    }

    /**
     * Avoids repeating the maker when the model name already starts with it, ignoring case: maker
     * "maker" with model "Maker 5" gives "Maker 5", and with model "X2" gives "Maker X2". Only the
     * first letter is capitalized.
     */
    public static String getDeviceName() {
      String manufacturer = Build.MANUFACTURER;
      String model = Build.MODEL;
      if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
          return capitalizeFirst(model);
      } else {
          return capitalizeFirst(manufacturer) + " " + model;
      }
    }

    /**
     * Convenience methods for reading values and images out of a JSON object.
     */
    public static class Json {
        /**
         * Looks up a drawable resource id by name.
         */
        private static int getIconResourceFromString(Context context, String filename) {
            // Returns 0 when the app package has no drawable with that name.
            return context.getResources().getIdentifier(filename, "drawable", context.getPackageName());
        }

        /**
         * The optional getters fall back to default_value only when the key is absent. A present
         * value of the wrong type, or a JSON null, makes Gson throw instead of falling back.
         */
        public static boolean get_optional_boolean(JsonObject obj, String key, boolean default_value) {
            boolean value = default_value;

            if (obj.has(key)) {
                value = obj.get(key).getAsBoolean();
            }

            return value;
        }

        public static int get_optional_color(JsonObject obj, String key, int default_value) {
            int color = default_value;

            if (obj.has(key)) {
                // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a named color, and throws
                // IllegalArgumentException for anything else.
                color = Color.parseColor(obj.get(key).getAsString());
            }

            return color;
        }

        public static float get_optional_float(JsonObject obj, String key, float default_value) {
            float num = default_value;

            if (obj.has(key)) {
                num = obj.get(key).getAsFloat();
            }

            return num;
        }

        public static String get_optional_icon_resource(Context ctx, JsonObject obj, String key, String default_value) {
            int id = 0;

            // obj.get returns null for an absent key, so this returns null only when there is
            // neither a value nor a default.
            if (obj.get(key) == null && default_value == null) {
                return null;
            }

            // A path from the configuration's images wins. Otherwise the name, or without one the
            // default, is looked up as a drawable, and getIdentifier gives 0 for an unknown name,
            // which ends up as ".../0" in the URI.
            String tagOrFilePath = obj.has(key) ? SybeMexConfig.imagePathForFilename(obj.get(key).getAsString(), ctx) : null;

            if(tagOrFilePath != null) {
                return tagOrFilePath;
            }

            if (obj.has(key)) {
                String iconName = obj.get(key).getAsString();
                id = getIconResourceFromString(ctx, iconName);
            } else if (default_value != null) {
                id = getIconResourceFromString(ctx, default_value);
            } else {
                return null;
            }

            return "android.resource://" + ctx.getPackageName() + "/" + id;
        }

        public static int get_optional_int(JsonObject obj, String key, int default_value) {
            int value = default_value;

            if (obj.has(key)) {
                value = obj.get(key).getAsInt();
            }

            return value;
        }

        public static String get_optional_landscape_icon_resource(Context ctx, JsonObject obj, String key, String default_value) {
            int id = 0;

            // Example: the value "sun" is looked up as "landscape_sun", while a default of "sun"
            // is looked up as "sun".
            if (obj.get(key) == null && default_value == null) {
                return null;
            }

            // The "landscape_" prefix applies to both the configuration lookup and the drawable
            // lookup of the name; a default stands for a missing name as it is.
            String landscapeImage = obj.has(key) ? "landscape_" + obj.get(key).getAsString() : null;

            String tagOrFilePath = obj.has(key) ? SybeMexConfig.imagePathForFilename(landscapeImage, ctx) : null;

            if(tagOrFilePath != null) {
                return tagOrFilePath;
            }

            if (obj.has(key)) {
                String iconName = landscapeImage;
                id = getIconResourceFromString(ctx, iconName);
            } else if (default_value != null) {
                id = getIconResourceFromString(ctx, default_value);
            } else {
                return null;
            }

            return "android.resource://" + ctx.getPackageName() + "/" + id;
        }

        /**
         * The prefix is added only to a present value; the default, null included, is returned
         * unchanged.
         */
        public static String get_optional_landscape_string(JsonObject obj, String key, String default_value) {
            String result = default_value;

            if (obj.has(key)) {
                result = "landscape_" + obj.get(key).getAsString();
            }

            return result;
        }

        public static String get_optional_string(JsonObject obj, String key, String default_value) {
            String value = default_value;

            if (obj.has(key)) {
                value = obj.get(key).getAsString();
            }

            return value;
        }

        /**
         * An absent key gives null. Otherwise the result is the configured path for the name, or
         * the drawable URI, which ends in 0 when no drawable matches.
         */
        public static String get_required_icon_resource(Context ctx, JsonObject obj, String key) {
            int id = 0;

            if (obj.get(key) == null) {
                return null;
            }

            String iconName = obj.get(key).getAsString();
            String tagOrFilePath = SybeMexConfig.imagePathForFilename(iconName, ctx);

            if(tagOrFilePath != null) {
                return tagOrFilePath;
            }

            id = getIconResourceFromString(ctx, iconName);

            return "android.resource://" + ctx.getPackageName() + "/" + id;
        }

        // Will prepend an image name with "landscape_"
        // Useful for looking up images from json specified on the tablet
        public static String get_required_landscape_icon_resource(Context ctx, JsonObject obj, String key) {
            // Looks up "landscape_" plus the value, first in the configuration and then among
            // drawables. An absent key gives null from the first check.
            int id = 0;

            if(obj.get(key) == null) {
                return null;
            }

            String landscapeImage = "landscape_" + obj.get(key).getAsString();
            String tagOrFilePath = SybeMexConfig.imagePathForFilename(landscapeImage, ctx);

            if(tagOrFilePath != null) {
                return tagOrFilePath;
            }

            if (obj.has(key)) {
                String iconName = landscapeImage;
                id = getIconResourceFromString(ctx, iconName);
            } else {
                throw new IllegalArgumentException("Missing required string: " + key);
            }

            return "android.resource://" + ctx.getPackageName() + "/" + id;
        }

        /**
         * prefix is prepended to the value in both lookups: prefix "night_" and value "sun" give
         * "night_sun". The key must be present, because its value is read before the presence
         * check.
         */
        public static String get_required_icon_resource(Context ctx, JsonObject obj, String prefix, String key) {
            int id = 0;

            String tagOrFilePath = SybeMexConfig.imagePathForFilename(prefix + obj.get(key).getAsString(), ctx);

            if(tagOrFilePath != null) {
                return tagOrFilePath;
            }

            if (obj.has(key)) {
                String iconName = prefix + obj.get(key).getAsString();
                id = getIconResourceFromString(ctx, iconName);
            } else {
                throw new IllegalArgumentException("Missing required string: " + key);
            }

            return "android.resource://" + ctx.getPackageName() + "/" + id;
        }

        /**
         * When the key is absent, throws IllegalArgumentException with the key in the message, so
         * a broken configuration fails while it is parsed.
         */
        public static String get_required_string(JsonObject obj, String key) {
            if (obj.has(key)) {
                return obj.get(key).getAsString();
            } else {
                throw new IllegalArgumentException("Missing required string: " + key);
            }
        }

        /**
         * Matching ignores case. Any unrecognized size becomes FULL, while a missing key throws.
         */
        public static AdTileModel.AdTileSize get_required_ad_size(JsonObject obj, String key) {
            if (obj.has(key)) {
                String size = obj.get(key).getAsString();
                if(size.equalsIgnoreCase("standard")) {
                    return AdTileModel.AdTileSize.STANDARD;
                }
                else if(size.equalsIgnoreCase("double")) {
                    return AdTileModel.AdTileSize.DOUBLE;
                }
                else {
                    return AdTileModel.AdTileSize.FULL;
                }
            } else {
                throw new IllegalArgumentException("Missing required ad tile size: " + key);
            }
        }

        /**
         * Always reads the "size" key; unknown and missing sizes both fall back to HALF.
         */
        public static HomeTile.TileSize get_optional_size(JsonObject obj) {
            if (obj.has("size")) {
                String size = obj.get("size").getAsString();
                if(size.equalsIgnoreCase("quarter")) {
                    return HomeTile.TileSize.QUARTER;
                }
                else if(size.equalsIgnoreCase("half")) {
                    return HomeTile.TileSize.HALF;
                }
                else if(size.equalsIgnoreCase("full")) {
                    return HomeTile.TileSize.FULL;
                }
                else
                {
                    return HomeTile.TileSize.HALF;
                }
            } else {
                return HomeTile.TileSize.HALF;
            }
        }

        /**
         * Tries four sources in order and returns the first that decodes: the path as a file on
         * disk, the archived file at that path, the archived file at the path SybeMexConfig maps
         * the name to, and finally a drawable named after the last path segment. A file that
         * exists but does not decode falls through to the next source.
         */
        public static Bitmap load_bitmap_from_filepath(String filepath, Context context) {
            if (filepath == null) {
                return null;
            }

            Bitmap bmp = null;

            File file = new File(filepath);
            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if(bmp != null)
                {
                    return bmp;
                }
            }

            String tag = SybeMexConfig.imagePathForFilename(filepath, context);
            InputStream stream = SybeMexConfig.inputStreamForArchivedFile(filepath, context);

            if (stream == null) {
                stream = SybeMexConfig.inputStreamForArchivedFile(tag, context);
            }

            if (stream != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                bmp = BitmapFactory.decodeStream(stream, null, options);
                if(bmp != null)
                {
                    return bmp;
                }
            }

            // Try to get the local asset only as a last resort
            String[] parts = filepath.split("/");
            // Takes the text after the last "/"; a path without a slash is used whole.
            String last_filepath = parts[parts.length - 1];
            int assetID = context.getResources().getIdentifier(last_filepath, "drawable", context.getPackageName());

            BitmapFactory.Options options = new BitmapFactory.Options();
            // decodeResource returns null when nothing decodes, which includes a name that matched
            // no drawable.
            bmp = BitmapFactory.decodeResource(context.getResources(), assetID, options);

            return bmp;
        }

        /**
         * Uses the same source order as load_bitmap_from_filepath, but hands the chosen source to
         * Glide, which loads it into imageView asynchronously. A disk file is chosen on existence
         * alone. For an archived file found by either lookup, Glide receives the tag path rather
         * than the opened stream.
         */
        public static void glide_bitmap_from_filepath(String filepath, Context context, ImageView imageView) {
            if (filepath == null) {
                return;
            }

            File file = new File(filepath);
            if (file.exists()) {
                Glide.with(context).load(file).into(imageView);
                return;
            }

            String tag = SybeMexConfig.imagePathForFilename(filepath, context);
            InputStream stream = SybeMexConfig.inputStreamForArchivedFile(filepath, context);

            if (stream == null) {
                stream = SybeMexConfig.inputStreamForArchivedFile(tag, context);
            }

            if (stream != null) {
                Glide.with(context).load(tag).into(imageView);
                return;
            }

            String[] parts = filepath.split("/");
            String last_filepath = parts[parts.length - 1];
            int assetID = context.getResources().getIdentifier(last_filepath, "drawable", context.getPackageName());
            Glide.with(context).load(assetID).into(imageView);
        }
    }

    /**
     * Log an analytics event
     */
    public static void logEvent(Context context, String eventAction) {
        AnalyticsManager.getInstance().logEvent(eventAction);
    }
    public static void logEvent(Context context, String eventAction, Map<String, String> parameters) {
        AnalyticsManager.getInstance().logEvent(eventAction, parameters);
    }

    /**
     * The page-view variants forward the view object to AnalyticsManager, optionally with
     * parameters or a title.
     */
    public static void logPageView(Context context, Object view) {
        AnalyticsManager.getInstance().logPageView(view);
    }
    public static void logPageView(Context context, Object view, Map<String, String> parameters) {
        AnalyticsManager.getInstance().logPageView(view, parameters);
    }
    public static void logPageView(Context context, Object view, String title) {
        AnalyticsManager.getInstance().logPageView(view, title);
    }

    /**
     * Reads R.array.aboutSubmenuItems as an array of array resources, and each inner string array
     * becomes one MenuItemAction. A missing outer array gives an empty immutable list, but an
     * entry that is not a resource reference throws IllegalStateException.
     */
    public static List<MenuItemAction> parseAboutMenuItems(Resources res) {
        final TypedArray ids;
        List<MenuItemAction> actions;

        try {
            ids = res.obtainTypedArray(R.array.aboutSubmenuItems);
        }
        catch (Resources.NotFoundException ex) {
            return Collections.<MenuItemAction>emptyList();
        }

        actions = new ArrayList<MenuItemAction>(ids.length());

        for (int i = 0; i < ids.length(); ++i) {
            int arrayId = ids.getResourceId(i, -1);
            if (arrayId == -1) {
                throw new IllegalStateException("R.array.aboutSubmenuItems is not valid");
            }
            String[] tokens = res.getStringArray(arrayId);
            actions.add(new MenuItemAction(tokens));
        }

        // recycle hands the TypedArray back to the resource system, so it must not be used after
        // this.
        ids.recycle();
        return actions;
    }

    public static void appendBold(SpannableStringBuilder builder, String s) {
        // The span covers only the appended text, and EXCLUSIVE_EXCLUSIVE keeps text appended
        // later from turning bold.
        int start = builder.length();
        int len = s.length();
        builder.append(s);
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, start + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    /**
     * Get a localized string representation of the time of day.
     */
    public static String timeStr(Calendar localTime, boolean includeMinutes, boolean includeLocale) {
        final SybeMexApplication instance = SybeMexApplication.getInstance();
        final Context appContext = instance.getApplicationContext();
        final StringBuilder buffer = new StringBuilder();

        // In 24-hour mode minutes are always shown and there is no AM/PM: 13:05 gives "13:05", and
        // 9:05 gives "9:05", because the hour is not padded.
        if (DateFormat.is24HourFormat(appContext)) {
            buffer.append(localTime.get(Calendar.HOUR_OF_DAY));
            includeMinutes = true;
        }
        else {
            int displayed_hour = localTime.get(Calendar.HOUR);
            // Calendar.HOUR is 0 at noon and midnight, which a 12-hour clock shows as 12.
            if (displayed_hour == 0) {
                displayed_hour = 12;
            }
            buffer.append(displayed_hour);
        }

        if (includeMinutes) {
            buffer.append(String.format(":%02d", localTime.get(Calendar.MINUTE)));
        }

        // 12-hour examples for 13:05: with minutes the result is "1:05 PM", without minutes it is
        // "1PM", because the space is added only after minutes.
        if (!DateFormat.is24HourFormat(appContext)) {
            if (includeMinutes) {
                buffer.append(' ');
            }
            buffer.append(String.format("%s", (localTime.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM")));
        }

        // Appends the zone's short name for standard or daylight time as of this calendar's
        // instant, so the abbreviation matches the moment shown.
        if (includeLocale) {
            final TimeZone tz = localTime.getTimeZone();
            final boolean inDaylight = tz.inDaylightTime(localTime.getTime());

            buffer.append(' ');
            buffer.append(tz.getDisplayName(inDaylight, TimeZone.SHORT));
        }

        return buffer.toString();
    }

    public static String dateStr(Calendar cal) {
        // Calendar.MONTH counts from 0, hence the +1. The fields are unpadded and ordered month,
        // day, year.
        return String.format("%1$d/%2$d/%3$d", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE), cal.get(Calendar.YEAR));
    }
    
    /**
     * The order matches Calendar.DAY_OF_WEEK minus one, since Calendar.SUNDAY is 1.
     */
    public static final String[] dayNames = {
        "Sunday",
        "Monday",
        "Tuesday",
        "Wednesday",
        "Thursday",
        "Friday",
        "Saturday",
    };

    /**
     * Sixteen compass points plus a repeated "N" at index 16, which the wind rounding reaches for
     * directions from 349 through 371 degrees.
     */
    public static final String[] dirNames = {
        "N", "NNE", "NE", "ENE",
        "E", "ESE", "SE", "SSE",
        "S", "SSW", "SW", "WSW",
        "W", "WNW", "NW", "NNW",
        "N",
    };

    /**
     * Debug text for a measure spec, giving the mode and the size, such as "exactly 300". An
     * unknown mode leaves only a leading space before the size.
     */
    public static String describeSpec(int spec) {
        final int mode = View.MeasureSpec.getMode(spec);
        final String modeText;

        switch (mode) {
            case View.MeasureSpec.AT_MOST:
                modeText = "at most";
                break;
            case View.MeasureSpec.EXACTLY:
                modeText = "exactly";
                break;
            case View.MeasureSpec.UNSPECIFIED:
                modeText = "unspecified";
                break;
            default:
                modeText = "";
                break;
        }

        return String.format("%1$s %2$d",
            modeText,
            View.MeasureSpec.getSize(spec));
    }
}
