/*
 * Builds a MoonPhase from the "moon" object by combining a phase name, an illuminated-fraction
 * DataValue and the next new moon date. The object parse and parseDataItem do the same thing. Only
 * the eight listed phase names are accepted, and any failure along the way returns null rather
 * than a partial result.
 */
package com.bradanor.velocityweather.Core.Parsers.Astronomy;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.Astronomy.MoonPhase;
import com.bradanor.velocityweather.Core.Parsers.Parser;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class MoonPhaseParser extends Parser {
    @Nullable
    @Override
    public MoonPhase parse(@NonNull JSONObject json) {
        return parseDataItem(json);
    }

    @Nullable
    @Override
    public MoonPhase parseDataItem(@NonNull JSONObject json) {
        JSONObject mj = json.optJSONObject("moon");

        if (mj == null) {
            return null;
        }

        // optString returns "" for a missing key, so an absent phase reaches the switch and falls
        // into the default case.
        String phase = mj.optString("phase");

        if (phase == null) {
            return null;
        }

        // Each accepted name maps to itself, so the switch works as a whitelist: any other
        // spelling or casing, "" included, becomes null and is rejected just below.
        switch (phase) {
            case "New":
                phase = "New";
                break;
            case "Waxing Crescent":
                phase = "Waxing Crescent";
                break;
            case "First Quarter":
                phase = "First Quarter";
                break;
            case "Waxing Gibbous":
                phase = "Waxing Gibbous";
                break;
            case "Full":
                phase = "Full";
                break;
            case "Waning Gibbous":
                phase = "Waning Gibbous";
                break;
            case "Last Quarter":
                phase = "Last Quarter";
                break;
            case "Waning Crescent":
                phase = "Waning Crescent";
                break;
            default:
                phase = null;
                break;
        }

        if (phase == null) {
            return null;
        }

        try {
            JSONObject illuminatedJSON = mj.getJSONObject("illuminated");
            // A missing "illuminated" object, "value" or "units" throws JSONException, and a null
            // from DataValue.build is also treated as a failure.
            DataValue illuminated = DataValue.build(illuminatedJSON.getDouble("value"), illuminatedJSON.getString("units"));

            if (illuminated == null) {
                return null;
            }

            // The "new_moon" string is parsed with the base class date format. A bad date lands in
            // the ParseException catch and the method returns null.
            return new MoonPhase(phase, getBaronDateParse(mj.getString("new_moon")), illuminated);
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }

        return null;
    }
}
