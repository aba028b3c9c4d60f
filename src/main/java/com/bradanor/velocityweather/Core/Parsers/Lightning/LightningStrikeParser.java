/*
 * Parser for lightning strikes: parseDataItem checks the coordinates and the time first and builds
 * a strike only when both are usable, and parse wraps the list into a LightningStrikeArray.
 */
package com.bradanor.velocityweather.Core.Parsers.Lightning;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Lightning.LightningStrike;
import com.bradanor.velocityweather.Core.Models.Lightning.LightningStrikeArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads lightning strikes. A strike needs a [lon, lat] pair and a time that parses, or it is
 * dropped.
 */
public class LightningStrikeParser extends Parser {
    @Nullable
    @Override
    protected LightningStrike parseDataItem(@NonNull JSONObject json) {
        JSONArray coordinates = json.optJSONArray("coordinates");
        String time = json.optString("time", null);
        // The null check on time keeps the date parser from ever receiving a missing value.
        if (coordinates == null || coordinates.length() != 2 || time == null) {
            return null;
        }

        try {
            // Longitude comes first, so [12.5, 41.9] gives LatLng(41.9, 12.5); the strike is built
            // in one step, so a half-filled strike is never returned.
            return new LightningStrike(new LatLng(coordinates.optDouble(1), coordinates.optDouble(0)), getBaronDateParse(time));
        } catch (ParseException e) {
            return null;
        }
    }

    @NonNull
    @Override
    public LightningStrikeArray parse(@NonNull JSONArray jsonArray) {
        APIList<LightningStrike> list = super.parse(jsonArray);
        return new LightningStrikeArray(list);
    }
}
