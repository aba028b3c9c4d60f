/*
 * Reads the sun's elevation, azimuth and daylight flag from the "sun" object into a SunPosition.
 * All of these keys are required: any missing one throws JSONException, and the method then
 * returns null. The object parse simply calls parseDataItem.
 */
package com.bradanor.velocityweather.Core.Parsers.Astronomy;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.Astronomy.SunPosition;
import com.bradanor.velocityweather.Core.Parsers.Parser;

import org.json.JSONException;
import org.json.JSONObject;

public class SunPositionParser extends Parser {
    @Nullable
    @Override
    public SunPosition parse(@NonNull JSONObject json) {
        return parseDataItem(json);
    }

    @Nullable
    @Override
    public SunPosition parseDataItem(@NonNull JSONObject json) {
        try {
            final JSONObject sj = json.getJSONObject("sun");
            final JSONObject elJSON = sj.getJSONObject("elevation");
            final JSONObject aziJSON = sj.getJSONObject("azimuth");
            final boolean dlBool = sj.getBoolean("daylight");

            final DataValue elDV = DataValue.build(elJSON.getDouble("value"), elJSON.getString("units"));
            final DataValue aziDV = DataValue.build(aziJSON.getDouble("value"), aziJSON.getString("units"));

            // DataValue.build may return null for a value and unit it will not accept, and either
            // one being null discards the whole position.
            if (elDV == null || aziDV == null) {
                return null;
            }

            return new SunPosition(elDV, aziDV, dlBool);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
