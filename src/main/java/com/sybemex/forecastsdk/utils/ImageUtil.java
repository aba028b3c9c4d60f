/*
 * Maps a weather code string to drawable resource ids through WeatherImageLookupTable. The table
 * is loaded once, on the first lookup from either public method, using the application context
 * from ApplicationContextManager. Both public methods parse the code in lookup and then pick the
 * day or the night field of the entry it returns. getSybeMexIcon turns an id of 0 into -1, and
 * getBackgroundURLForCondition turns an id into an android.resource URI built from the resource's
 * entry name.
 */
package com.sybemex.forecastsdk.utils;

import android.content.Context;

import com.sybemex.forecastsdk.controllers.ApplicationContextManager;
import com.sybemex.forecastsdk.ui.maps.WeatherImageLookupTable;

/**
 * The images of a weather code, as the SDK's lookup table (res/xml/wxcodes.xml) names them. The
 * table is loaded on first use.
 */
public final class ImageUtil {
    /**
     * Guarded by the ImageUtil class monitor and set only after load returns, so a load that
     * throws leaves it false and the next lookup tries again.
     */
    private static boolean loadStarted = false;

    private ImageUtil() {
    }

    /**
     * The icon of a weather code: the night one when nightOrHighlight is set, else the day one.
     * -1 when the code has none.
     */
    public static int getSybeMexIcon(String weatherCode, boolean nightOrHighlight) {
        WeatherImageLookupTable.WeatherImageIds ids = lookup(weatherCode);
        int id = nightOrHighlight ? ids.nightStandard : ids.dayStandard;
        // 0 is never a valid Android resource id, so here it marks a code with no icon.
        return id == 0 ? -1 : id;
    }

    /**
     * The background of a weather code by day or by night, as an android.resource URI whose last
     * segment is the drawable's name; the default background for a code the table lacks, and
     * null when the named drawable is missing.
     */
    public static String getBackgroundURLForCondition(String weatherCode, boolean daylight, Context context) {
        WeatherImageLookupTable.WeatherImageIds ids = lookup(weatherCode);
        int id = daylight ? ids.dayBackground : ids.nightBackground;
        // Both 0 and -1 count as no background, so no URI is built for an id that
        // getResourceEntryName could not name.
        if (id == 0 || id == -1) {
            return null;
        }
        return "android.resource://" + context.getPackageName() + "/drawable/"
                + context.getResources().getResourceEntryName(id);
    }

    /**
     * The table's entry for the code; a code that is not a number reads as 0, which the table
     * answers with its default entry.
     */
    private static WeatherImageLookupTable.WeatherImageIds lookup(String weatherCode) {
        synchronized (ImageUtil.class) {
            if (!loadStarted) {
                Context context = ApplicationContextManager.getInstance().getAppContext();
                WeatherImageLookupTable.load(context.getResources(), context.getPackageName());
                loadStarted = true;
            }
        }
        // Example: " 12 " trims to 12, while "12a" throws and leaves 0, the default entry's code.
        int code = 0;
        try {
            code = weatherCode == null ? 0 : Integer.parseInt(weatherCode.trim());
        } catch (NumberFormatException ignored) {
            // not a code of the table
        }
        return WeatherImageLookupTable.get(code);
    }
}
