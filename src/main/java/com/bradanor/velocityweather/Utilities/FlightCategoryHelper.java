/*
 * Sorts a station into one of four flight categories, as the numbers 0 to 3. It finds the lowest
 * ceiling among a METAR's sky groups and tests it together with the visibility, from the worst
 * category down, so the first test that matches decides.
 */
package com.bradanor.velocityweather.Utilities;

import androidx.annotation.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Works out a station's flight category from its ceiling and visibility.
 */
public final class FlightCategoryHelper {
    /**
     * The values getFlightCategory returns. A higher number is the worse category.
     */
    private static final int VFR = 0;
    private static final int MVFR = 1;
    private static final int IFR = 2;
    private static final int LIFR = 3;

    /**
     * A sky group that makes a ceiling: broken, overcast or vertical visibility, with its height
     * in hundreds of feet, such as "BKN035" or "VV002".
     */
    private static final Pattern CEILING_LAYER = Pattern.compile("(BKN|OVC|VV)(\\d{3})");

    /**
     * A holder of static helpers, with a private constructor so it cannot be built.
     */
    private FlightCategoryHelper() {
    }

    /**
     * 0 VFR (ceiling above 3000 ft and visibility above 5 miles), 1 MVFR (ceiling 1000 to 3000 ft
     * or visibility 3 to 5 miles), 2 IFR (ceiling 500 to under 1000 ft or visibility 1 to under 3
     * miles), 3 LIFR (ceiling under 500 ft or visibility under 1 mile). The worse of the two
     * decides. The ceiling is the lowest BKN, OVC or VV layer of the METAR; without one, or
     * without a METAR, there is no ceiling.
     */
    public static int getFlightCategory(@Nullable String rawMetar, double visibilityMiles) {
        int ceiling = getCeiling(rawMetar);
        // Tested from the worst category down, so whichever of the two values is worse decides.
        // For example, an 800 ft ceiling with 6 miles' visibility is IFR.
        if (ceiling < 500 || visibilityMiles < 1) {
            return LIFR;
        }
        if (ceiling < 1000 || visibilityMiles < 3) {
            return IFR;
        }
        // Both limits are inclusive here: a ceiling of exactly 3000 ft, or exactly 5 miles, is
        // MVFR.
        if (ceiling <= 3000 || visibilityMiles <= 5) {
            return MVFR;
        }
        return VFR;
    }

    /**
     * The ceiling in feet, Integer.MAX_VALUE without one. The remarks (after "RMK") are not read.
     */
    private static int getCeiling(@Nullable String rawMetar) {
        // With no ceiling this stays at Integer.MAX_VALUE, which passes every ceiling test, so
        // visibility alone decides.
        int ceiling = Integer.MAX_VALUE;
        if (rawMetar == null) {
            return ceiling;
        }

        // Groups are split on runs of whitespace after trimming.
        for (String group : rawMetar.trim().split("\\s+")) {
            // Groups after RMK are remarks, so a layer written there is never read.
            if (group.equals("RMK")) {
                break;
            }
            Matcher matcher = CEILING_LAYER.matcher(group);
            // lookingAt matches from the start of the group only, so "OVC008CB" counts but
            // "FEW030" does not.
            if (matcher.lookingAt()) {
                // Three digits times 100 is at most 99900 ft. For example, "BKN035 OVC012" gives
                // min(3500, 1200) = 1200.
                ceiling = Math.min(ceiling, Integer.parseInt(matcher.group(2)) * 100);
            }
        }
        return ceiling;
    }
}
