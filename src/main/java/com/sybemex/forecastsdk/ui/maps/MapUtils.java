package com.sybemex.forecastsdk.ui.maps;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.utils.Logger;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Various utility methods used by the map screens
 */
class MapUtils {
    private static final String TAG = "BaronWx:Util";

    private static final String DegreesSymbol = "\u00B0";
    private static final String DegreesCelsiusSymbol = DegreesSymbol + "C";
    private static final String DegreesFahrenheitSymbol = DegreesSymbol + "F";

    /**
     * Each method converts only from the source units it recognises and rounds the result. Any
     * other units string is printed unchanged next to the value as given.
     */
    public interface UnitsConversion {
        String getDistance(float value, String units);
        String getPressure(float value, String units);
        String getSpeed(float value, String units);
        String getTemperature(float value, String units, boolean includeUnits);
    }

    public static class EnglishUnitsConversion implements UnitsConversion {
        /**
         * Only metres are converted; any other units, including "km", pass through as they are.
         * 1609 m becomes 0.9998 mi and prints as "1 mi", and anything under about 805 m prints as
         * "0 mi".
         */
        @Override
        public String getDistance(float value, String units) {
            if (units.equals("m")) {
                value = (float) (value * .000621371192);
                units = "mi";
            }

            return String.format("%1$.0f %2$s", value, units);
        }

        /**
         * Hectopascals become inches of mercury with two decimals: 1013.25 hPa gives "29.92 in".
         */
        @Override
        public String getPressure(float value, String units) {
            if (units.equals("hPa")) {
                value = (float) (value * .0295299830714);
                units = "in";
            }

            return String.format("%1$.2f %2$s", value, units);
        }

        /**
         * Units are matched exactly, so "mps" or "M/S" is not converted. 10 m/s gives 22.37,
         * printed as "22 mph".
         */
        @Override
        public String getSpeed(float value, String units) {
            if (units.equals("m/s")) {
                value = (float) (value * 2.23693629);
                units = "mph";
            }
            return String.format("%1$.0f %2$s", value, units);
        }

        /**
         * The scale is picked from the last character of units, ignoring case, so "C", "c" and
         * "degC" are all read as Celsius. An empty string falls to the default branch.
         */
        @Override
        public String getTemperature(float value, String units, boolean includeUnits) {
            String unitsStr;

            switch (getUnitsChar(units)) {
                case 'C':
                    // 20 °C gives 68 °F.
                    value = (value * 9f/5f) + 32f;
                    unitsStr = DegreesFahrenheitSymbol;
                    break;
                case 'F':
                    // no conversion needed, but take care of the units symbol
                    unitsStr = DegreesFahrenheitSymbol;
                    break;
                case 'K':
                    // Kelvin is shifted to Celsius first, then scaled: 300 K gives 26.85 °C, then
                    // 80.33, printed as "80°F".
                    value -= 273.15f;
                    value = (value * 9f/5f) + 32f;
                    unitsStr = DegreesFahrenheitSymbol;
                    break;
                default:
                    // If we get here, something didn't parse -- just output whatever was received -- better
                    // to have slightly broken than to have it totally missing in the UI
                    unitsStr = units;
                    break;
            }

            // Whole degrees, with no space between the number and the symbol, unlike the other
            // formats.
            return (includeUnits
                        ?
                    String.format("%1$.0f%2$s", value, unitsStr)
                        :
                    String.format("%1$.0f", value));
        }
    }

    /**
     * Every metric quantity is rounded to a whole number, including pressure.
     */
    public static class MetricUnitsConversion implements UnitsConversion {
        @Override
        public String getDistance(float value, String units) {
            // Both miles and metres become kilometres: 100 mi gives 160.9, printed as "161 km",
            // and 2400 m prints as "2 km". Anything under 500 m prints as "0 km".
            if (units.equals("mi")) {
                value = (float)(value * 1.609344);
                units = "km";
            } else if ( units.equals("m")) {
                value = (float)(value * 0.001);
                units = "km";
            }
            return String.format("%1$.0f %2$s", value, units);
        }

        @Override
        public String getPressure(float value, String units) {
            // 29.92 in gives 1013.2, printed as "1013 hPa".
            if (units.equals("in")) {
                value = (float)(value * 33.8638866667);
                units = "hPa";
            }
            return String.format("%1$.0f %2$s", value, units);
        }

        @Override
        public String getSpeed(float value, String units) {
            // The result is in m/s, not km/h: 10 mph gives 4.47, printed as "4 m/s".
            if (units.equals("mph")) {
                value = (float)(value * .4470400004);
                units = "m/s";
            }
            return String.format("%1$.0f %2$s", value, units);
        }

        @Override
        public String getTemperature(float value, String units, boolean includeUnits) {
            String unitsStr;

            switch (getUnitsChar(units)) {
                case 'C':
                    // no conversion needed, but take care of the units symbol
                    unitsStr = DegreesCelsiusSymbol;
                    break;
                case 'F':
                    // 212 °F gives 100 °C.
                    value = (value - 32f) * 5f/9f;
                    unitsStr = DegreesCelsiusSymbol;
                    break;
                case 'K':
                    // 300 K gives 26.85, printed as "27°C".
                    value -= 273.15f;
                    unitsStr = DegreesCelsiusSymbol;
                    break;
                default:
                    // If we get here, something didn't parse -- just output whatever was received -- better
                    // to have slightly broken than to have it totally missing in the UI
                    unitsStr = units;
                    break;
            }

            return (includeUnits
                    ?
                    String.format("%1$.0f%2$s", value, unitsStr)
                    :
                    String.format("%1$.0f", value));
        }
    }

    /**
     * Utility object that holds instances of each units conversion type
     *
     * These static objects can be referenced directly and do not need
     * to be instantiated. Thus, if we know whether we are currently displaying metric
     * or english units in the UI, we can use this to select an appropriate UnitsConversion
     * instance for determining how to convert our model data into display data.
     */
    public static final UnitsConversion ENGLISH_UNITS_CONVERSION = new EnglishUnitsConversion();
    public static final UnitsConversion METRIC_UNITS_CONVERSION = new MetricUnitsConversion();

    /**
     * Get the equivalent Celsius temperature
     *
     * @param forecastTemp number representing the incoming forecast temperature
     * @param tempUnit units contained in forecastTemp, where 'F' == Fahrenheit, 'K'
     *                 == Kelvin, 'C' == Celsius, and the default is to return
     *                 forecastTemp unchanged.
     *
     * @return The Celsius-equivalent value of forecastTemp
     *
     * @see #getFahrenheit(float, String)
     *
     */
    static float getCelsius(float forecastTemp, String tempUnit){
        // Unlike the UnitsConversion classes, the unit must match exactly, so "f" or "degF"
        // returns the value unchanged. A null tempUnit throws.
        if (tempUnit.equals("F"))
            forecastTemp = (forecastTemp - 32.0f) * 5.0f/9.0f;
        else if (tempUnit.equals("K"))
            forecastTemp = forecastTemp - 273.15f;

        return (forecastTemp);
    }

    /**
     * Get the equivalent Fahrenheit temperature
     *
     * @param forecastTemp number representing the incoming forecast temperature
     * @param tempUnit units contained in forecastTemp, where 'C' == Celsius, 'K'
     *                 == Kelvin, 'F' == Fahrenheit, and the default is to return
     *                 forecastTemp unchanged.
     *
     * @return The Fahrenheit-equivalent value of forecastTemp
     *
     * @see #getCelsius(float, String)
     *
     */
    static float getFahrenheit(float forecastTemp, String tempUnit){
        // 100 °C gives 212 °F and 0 K gives -459.67 °F. Matching is exact, so lower-case units are
        // not converted.
        if (tempUnit.equals("C"))
            forecastTemp = forecastTemp * 9.0f/5.0f + 32.0f;
        else if (tempUnit.equals("K"))
            forecastTemp = (forecastTemp - 273.15f) * 9.0f/5.0f + 32.0f;

        return (forecastTemp);
    }

    /**
     * Compass direction names, starting at north and going clockwise in 22.5° steps,
     * with north repeated at the end.
     */
    public static final String[] dirNames = {
            "N","NNE","NE","ENE","E","ESE","SE","SSE","S","SSW","SW","WSW","W","WNW","NW","NNW","N"
    };

    /**
     * Returns the unit conversion/characteristic character for a given units string
     *
     * @param units The units string to test
     *
     * @return The last character of units, upper-cased. If 'units' is an
     *         empty string, '?' is returned.
     */
    private static char getUnitsChar(String units){
        // The '?' matches no case in the conversion switches, so the value is shown unconverted
        // next to the raw units. A null string throws instead.
        if (units.length() == 0) return '?';
        char c = units.charAt(units.length()-1);
        return (Character.toUpperCase(c));
    }

    /**
     * Return a string representing the current time
     *
     * First, instantiate a StringBuilder object, then build
     * the time text depending on whether or not the user prefers
     * the 24-hour clock format
     *
     * @param utc Calendar representing the time of interest
     * @param showMinutes If true, minute values are returned in the string
     *                    If false, only the hour is returned
     * @param showTimeZone If true, the short time zone name is appended
     *
     * @return Produces a string of the form "hh:mm AM/PM" if the user
     * has selected 12-hour format, or "hh:mm" if the user prefers 24-hour format.
     *
     */
    public static String timeStr(Calendar utc, boolean showMinutes, boolean showTimeZone) {

        // The context is used only to read the user's 12/24-hour preference.
        Context context = BaronForecast.getInstance().getApplicationContext();

        StringBuilder builder = new StringBuilder();

        // Fields are read in the Calendar's own time zone, not the device's. The 24-hour hour has
        // no leading zero, so five past nine prints as "9:05".
        if (DateFormat.is24HourFormat(context)) {
            // 24-hour format
            builder.append(utc.get(Calendar.HOUR_OF_DAY));
            // Probably not used frequently, but there are edge cases where a user may want
            // a 24-hour clock, but also gets time zone info, which they'd like to have reported
            // on the same row. Thus, in order to encode the time zone info, minutes always
            // need to be reported when in 24-hour mode.
            showMinutes = true;
        } else {
            // 12-hour format
            int hour = utc.get(Calendar.HOUR);
            // Adjust here because in the 12-hour cycle "12:00" should be reported as
            // "12:00 AM" rather than "00:00 AM", which is what Calendar gives us
            if (hour == 0)
                hour = 12;
            builder.append(hour);
        }

        // Minutes are zero-padded, so 7 minutes prints as ":07".
        if (showMinutes)
            builder.append(String.format(":%1$02d", utc.get(Calendar.MINUTE)));

        if (!DateFormat.is24HourFormat(context)) {
            // Without minutes the marker follows the hour directly, as in "3PM"; with minutes it
            // reads "3:07 PM".
            if (showMinutes)
                builder.append(' ');
            String am_pm = (utc.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
            builder.append(String.format("%1$s", am_pm));
        }

        if (showTimeZone) {
            TimeZone tz = utc.getTimeZone();
            builder.append(' ');
            // Daylight time is checked at this Calendar's instant, so the same zone shows its
            // standard or summer abbreviation depending on the time shown.
            builder.append(tz.getDisplayName(tz.inDaylightTime(utc.getTime()), TimeZone.SHORT));
        }

        return builder.toString();
    }

    /**
     * Return a string of the form m/d/yyyy based on the incoming Calendar object.
     *
     * @param calendar Date object to be echoed
     * @return String representing the date of calendar. There are no leading zeroes if
     * any date element is less than two digits. The time zone and time of day are
     * ignored.
     */
    public static String dateStr(Calendar calendar) {
        // Calendar.MONTH is zero-based, hence the +1: month 0 prints as 1.
        return (String.format("%1$d/%2$d/%3$d",calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DATE), calendar.get(Calendar.YEAR)));
    }

    /**
     * Limits the number of active tasks and queues up any overflow tasks for later execution.
     *
     * Use this to manage background task execution for common, static tasks.
     *
     * Be sure that the maximum number of concurrent tasks does not exceed the size of the
     * thread pool used to create the TaskGate, and that the TaskGate limit still allows
     * for at least one thread for other incidental tasks.
     */
    public static class TaskGate implements Executor {
        /**
         * FIFO queue: execute appends and launchers pop from the head, both under this object's
         * lock.
         */
        private final LinkedList<Runnable> pendingTasks = new LinkedList<>();

        private final ScheduledThreadPoolExecutor executor;
        private final int limit;

        /**
         * Counts launchers handed to the executor that have not yet found the queue empty; it
         * never exceeds limit.
         */
        private int active = 0;

        public TaskGate(ScheduledThreadPoolExecutor executor, int limit) {
            this.executor = executor;
            this.limit = limit;
        }

        private class TaskLauncher implements Runnable {
            @Override
            public void run() {
                // A launcher keeps draining the queue until it is empty, so no more than limit
                // tasks run at once however many are queued.
                for (Runnable task = getTask(); task != null; task = getTask()) {
                    try {
                        task.run();
                    } catch(Exception e) {
                        Logger.eLog(TAG, "Background task failed", e, null);
                    }
                }
            }
        }

        /**
         * The decrement happens under the same lock as the check in execute, so a task queued just
         * as a launcher runs dry is either taken by that launcher or sees the lowered count and
         * starts a new one.
         */
        private synchronized Runnable getTask() {
            if (pendingTasks.isEmpty()) {
                --this.active;
                return null;
            }

            return pendingTasks.pop();
        }

        @Override
        public synchronized void execute(final Runnable command) {
            // The command is queued before any launcher starts, so the new launcher is sure to
            // find it. At the limit, it waits for a running launcher to reach it.
            pendingTasks.add(command);

            if (this.active < this.limit) {
                executor.execute(new TaskLauncher());
                ++this.active;
            }
        }

        /**
         * The delay runs on the executor without holding a gate slot. Only after it elapses is the
         * command queued through execute and counted against limit.
         */
        public void schedule(final Runnable command, int delay, TimeUnit delayUnits) {
            executor.schedule(new Runnable() { @Override public void run() {
                TaskGate.this.execute(command);
            }}, delay, delayUnits);
        }
    }

    /**
     * TabListener class that loads/unloads fragments when their tabs are clicked
     */
    public static class TabListener<T extends Fragment>
            implements ActionBar.TabListener {

        private Fragment fragment;
        private final AppCompatActivity activity;
        private final String tag;
        private final Class<T> cls;
        private final Bundle args;

        public TabListener(AppCompatActivity activity, String tag, Class<T> cls, Bundle args) {
            this.activity = activity;
            this.tag = tag;
            this.cls = cls;
            this.args = args;

            // A fragment with this tag may already exist, for example one restored after the
            // activity was recreated. It is detached in its own transaction so it stays hidden
            // until its tab is selected.
            FragmentManager manager = activity.getSupportFragmentManager();
            fragment = manager.findFragmentByTag(tag);

            if (fragment != null && !fragment.isDetached()) {
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.detach(fragment);
                transaction.commit();
            }
        }

        public TabListener(AppCompatActivity activity, String tag, Class<T> cls) {
            this(activity, tag, cls, null);
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
            // Check if the fragment is already initialized
            if (fragment == null) {
                // If not, instantiate and add it to the activity
                fragment = Fragment.instantiate(activity, cls.getName(), args);
                // The ActionBar supplies and commits this transaction, so it is not committed
                // here. The fragment goes into the activity's root content view.
                transaction.add(android.R.id.content, fragment, tag);
            } else {
                // If it exists, simply attach it in order to show it
                transaction.attach(fragment);
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
            // Still null if this tab was never selected, leaving nothing to detach.
            if (fragment != null) {
                // Detach the fragment, because another one is being attached
                transaction.detach(fragment);
            }
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
            // User selected the already selected tab; nothing to do
        }
    }
}
