/*
 * Turns storm-cell JSON objects into StormVector models, and arrays of them into a
 * StormVectorArray. parseDataItem reads the required fields (coordinates, id, movement heading and
 * speed) into a StormVector.Builder, with the label from getStormLabel, then adds each optional
 * measurement only when its object is present. A missing required field raises JSONException and
 * the whole item yields null, while a bad issue time only drops that one field. parse(JSONObject)
 * forwards to parseDataItem, and parse(JSONArray) wraps the list built by the base class.
 */
package com.bradanor.velocityweather.Core.Parsers.StormVectors;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.StormVectors.StormVector;
import com.bradanor.velocityweather.Core.Models.StormVectors.StormVectorArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses {@link org.json.JSONObject} and {@link org.json.JSONArray}s in to {@link com.bradanor.velocityweather.Core.Models.StormVectors.StormVector}.
 */
public class StormVectorParser extends Parser {

    /**
     * Gets the storm vector label based on its type or, without a type, its flags.
     * @param jsonItem Storm vector json
     * @return (string) Storm's label
     */
    String getStormLabel(JSONObject jsonItem) {
        // The null fallback lets an absent type fall through to the flags; once type is present it
        // alone decides the label and flags are never read, so a type outside the five cases, e.g.
        // "Severe Thunderstorm", gives "Storm".
        String type = jsonItem.optString("type", null);
        if (type != null) {

            switch (type) {
                case "Hail":
                    return "Hail";

                case "Tornado - High Probability":
                    return "Tornado High";

                case "Tornado - Low Probability":
                    return "Tornado Low";

                case "Extreme Hail":
                    return "Extreme Hail";

                case "High Winds":
                    return "High winds";

                default:
                    return "Storm";
            }
        }

        // Without the type attribute, fall back to the flags
        JSONObject flagsJSON = jsonItem.optJSONObject("flags");
        if (flagsJSON != null) {

            boolean isHail = flagsJSON.optBoolean("hail");
            boolean isMeso = flagsJSON.optBoolean("meso");
            boolean isSevereHail = flagsJSON.optBoolean("severe_hail");
            boolean isTVS = flagsJSON.optBoolean("tvs");

            // The checks run in priority order tvs, meso, severe_hail, hail, so an item with both
            // hail and tvs true is labeled "TVS"; optBoolean reads a missing flag as false.
            if (isTVS) {
                return "TVS";

            } else if (isMeso) {
                return "MESO";

            } else if (isSevereHail) {
                return "Severe Hail";

            } else if (isHail) {
                return "NWS Hail";
            }
        }

        // Not hail, not meso, not tvs, so it's just a cell.
        return "Storm";
    }

    @Nullable
    @Override
    public StormVector parseDataItem(@NonNull JSONObject jsonItem) {
        try {
            // Coordinates are [longitude, latitude], so index 1 goes first into LatLng: [-97.5,
            // 35.4] becomes LatLng(35.4, -97.5). This array, id and the movement heading and speed
            // use get* calls, so any of them missing throws JSONException and the item is dropped.
            JSONArray coordinatesJSON = jsonItem.getJSONArray("coordinates");
            StormVector.Builder builder = StormVector.builder(
                    new LatLng(coordinatesJSON.getDouble(1), coordinatesJSON.getDouble(0)),
                    jsonItem.getString("id"),
                    getStormLabel(jsonItem)
            );
            String issueTime = jsonItem.optString("issuetime");
            // An issue time that is missing (read as "") or fails to parse is only logged; the
            // vector is still built without it.
            try {
                builder.issueTime(getBaronDateParse(issueTime));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            JSONObject movementJson = jsonItem.getJSONObject("movement");
            // Heading and speed values are narrowed to float before building, and both need value
            // and units, unlike the optional blocks below.
            builder.heading(DataValue.build((float) movementJson.getJSONObject("heading").getDouble("value"),
                    movementJson.getJSONObject("heading").getString("units")));
            builder.speed(DataValue.build((float) movementJson.getJSONObject("speed").getDouble("value"),
                    movementJson.getJSONObject("speed").getString("units")));
            // Each optional measurement is set only when its object exists; inside it, a missing
            // value reads as NaN through optDouble and missing units as null.
            JSONObject heightJSON = jsonItem.optJSONObject("height");
            if (heightJSON != null) {
                builder.height(DataValue.build(heightJSON.optDouble("value"), heightJSON.optString("units", null)));
            }
            JSONObject topJSON = jsonItem.optJSONObject("top");
            if (topJSON != null) {
                builder.top(DataValue.build(topJSON.optDouble("value"), topJSON.optString("units", null)));
            }
            JSONObject vilJSON = jsonItem.optJSONObject("vil");
            if (vilJSON != null) {
                builder.vil(DataValue.build(vilJSON.optDouble("value"), vilJSON.optString("units", null)));
            }
            JSONObject maxReflJSON = jsonItem.optJSONObject("max_reflectivity");
            if (maxReflJSON != null) {
                builder.maxReflectivity(DataValue.build(maxReflJSON.optDouble("value"), maxReflJSON.optString("units", null)));
            }
            // The three hail figures sit under one hail object, and each is optional on its own.
            JSONObject hailJSON = jsonItem.optJSONObject("hail");
            if (hailJSON != null) {
                JSONObject json = hailJSON.optJSONObject("chance");
                if (json != null) {
                    builder.hail(DataValue.build(json.optDouble("value"), json.optString("units", null)));
                }
                json = hailJSON.optJSONObject("chance_of_severe");
                if (json != null) {
                    builder.severeHail(DataValue.build(json.optDouble("value"), json.optString("units", null)));
                }
                json = hailJSON.optJSONObject("size");
                if (json != null) {
                    builder.hailSize(DataValue.build(json.optDouble("value"), json.optString("units", null)));
                }
            }
            JSONObject shearJSON = jsonItem.optJSONObject("shear");
            if (shearJSON != null) {
                builder.shearRate(DataValue.build(shearJSON.optDouble("value"), shearJSON.optString("units", null)));
            }
            // bti is read as a plain number; when absent, optDouble gives NaN rather than failing.
            builder.bti(jsonItem.optDouble("bti"));
            return builder.build();
        } catch (JSONException ignored) {
        }
        // Any JSONException from the required fields ends here, returning null instead of a
        // partial vector.
        return null;
    }

    @Nullable
    @Override
    public StormVector parse(@NonNull JSONObject jsonItem) {
        return parseDataItem(jsonItem);
    }

    @NonNull
    @Override
    public StormVectorArray parse(@NonNull JSONArray jsonArray) {
        // The base class builds the APIList from the array; this override only wraps it in the
        // typed StormVectorArray.
        APIList<StormVector> list = super.parse(jsonArray);
        return new StormVectorArray(list);
    }
}
