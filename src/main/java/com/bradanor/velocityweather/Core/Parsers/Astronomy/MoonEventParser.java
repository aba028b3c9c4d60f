/*
 * Turns moon event JSON into a MoonEventArray. The object overload finds the array at "moon" →
 * "events". The array overload hands each element to the base Parser loop, which calls
 * parseDataItem on it, and then wraps the collected list. Each item's lowercase type becomes a
 * capitalised label, and its time is read with the shared date format.
 */
package com.bradanor.velocityweather.Core.Parsers.Astronomy;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Astronomy.MoonEvent;
import com.bradanor.velocityweather.Core.Models.Astronomy.MoonEventArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoonEventParser extends Parser {
    @Override
    @Nullable
    protected MoonEvent parseDataItem(@NonNull JSONObject json) {
        try {
            // A missing "type" or "time" key throws JSONException, which the catch below turns
            // into a null result.
            final String s = json.getString("type");
            String type = null;
            switch (s) {
                case "rise":
                    type = "Rise";
                    break;
                case "set":
                    type = "Set";
                    break;
                case "transit":
                    type = "Transit";
                    break;
            }

            // An unrecognised type returns null, and the base loop then leaves that element out of
            // the list.
            if (type == null) {
                return null;
            }

            return new MoonEvent(type, getBaronDateParse(json.getString("time")));
        } catch (ParseException | JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Nullable
    @Override
    public MoonEventArray parse(@NonNull JSONObject json) {
        // The events array sits nested under the "moon" object. Without either, there are no
        // events to return.
        JSONObject moonJSON = json.optJSONObject("moon");
        JSONArray eventsJSON = moonJSON != null ? moonJSON.optJSONArray("events") : null;

        return eventsJSON != null ? parse(eventsJSON) : null;
    }

    @NonNull
    @Override
    public MoonEventArray parse(@NonNull JSONArray jsonArray) {
        // Elements that are not objects, or that parseDataItem rejects, are already gone from
        // apiList by this point.
        APIList apiList = super.parse(jsonArray);
        return new MoonEventArray(apiList);
    }
}
