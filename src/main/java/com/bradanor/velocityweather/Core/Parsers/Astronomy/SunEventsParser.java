/*
 * Reads the "sun" object into SunEvents. It maps the raw type to a display label, returns null for
 * a missing or unknown type, and then fills the set, rise, dawn, dusk and noon times one at a
 * time. Each time has its own try block, so a bad or missing value only affects its own field and
 * the others are still read.
 */
package com.bradanor.velocityweather.Core.Parsers.Astronomy;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Parsers.Parser;

import java.text.ParseException;

import org.json.JSONObject;

public class SunEventsParser extends Parser {
    @Override
    @Nullable
    public SunEvents parse(@NonNull JSONObject json) {
        return parseDataItem(json);
    }

    @Override
    @Nullable
    public SunEvents parseDataItem(@NonNull JSONObject json) {
        final JSONObject sj = json.optJSONObject("sun");

        if (sj == null) {
            return null;
        }

        // With null as the fallback, optString returns null instead of "" when "type" is absent,
        // so the check below can catch it.
        String type = sj.optString("type", null);
        if (type == null) {
            return null;
        }

        // Unknown types become the "No data" label here, and the label check after the switch then
        // turns that into a null result.
        switch (type) {
            case "regular":
                type = "Regular";
                break;
            case "polar_day":
                type = "Polar day";
                break;
            case "polar_night":
                type = "Polar night";
                break;
            case "polar_twilight":
                type = "Polar twilight";
                break;
            default:
                type = "No data";
                break;
        }

        if (TextUtils.equals(type, "No data")) {
            return null;
        }

        // Only the type is given at construction. The five time fields are assigned one by one
        // below.
        SunEvents events = new SunEvents(type);

        // Missing or malformed times leave the field as it is
        try {
            // optString with no fallback gives "" for a missing key, and parsing "" throws, so a
            // missing time ends up in the empty catch.
            events.setTime = getBaronDateParse(sj.optString("set"));
        } catch (ParseException e) {
        }

        try {
            events.riseTime = getBaronDateParse(sj.optString("rise"));
        } catch (ParseException e) {
        }

        try {
            events.dawnTime = getBaronDateParse(sj.optString("dawn"));
        } catch (ParseException e) {
        }

        try {
            events.duskTime = getBaronDateParse(sj.optString("dusk"));
        } catch (ParseException e) {
        }

        try {
            events.noonTime = getBaronDateParse(sj.optString("noon"));
        } catch (ParseException e) {
        }

        // The result is returned even if all five time parses failed, as long as the type was
        // valid.
        return events;
    }
}
