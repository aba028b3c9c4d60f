/*
 * Parser for alert areas: parseDataItem checks the id, the color and the polygon array, collects
 * the usable ring points, and only then builds the area and adds code, event and times. parse
 * wraps the list into an AlertPolygonArray. Both times go through a private parseDate that returns
 * null instead of throwing.
 */
package com.bradanor.velocityweather.Core.Parsers.NWS;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.NWS.AlertPolygon;
import com.bradanor.velocityweather.Core.Models.NWS.AlertPolygonArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the areas of alerts in force. An area needs its id, a color ("#RRGGBB") and a polygon of
 * at least three [lon, lat] points, or it is dropped; times that are missing or do not parse stay
 * null.
 */
public class AlertPolygonParser extends Parser {
    @Nullable
    @Override
    protected AlertPolygon parseDataItem(@NonNull JSONObject json) {
        String id = json.optString("id", null);
        String color = json.optString("color", null);
        JSONArray ring = json.optJSONArray("polygon");
        if (id == null || color == null || ring == null) {
            return null;
        }

        List<LatLng> polygon = new ArrayList<>();
        // Points that are not two-element arrays are skipped one by one, rather than rejecting the
        // whole ring.
        for (int i = 0; i < ring.length(); i++) {
            JSONArray point = ring.optJSONArray(i);
            if (point != null && point.length() == 2) {
                polygon.add(new LatLng(point.optDouble(1), point.optDouble(0)));
            }
        }
        // The minimum is counted after skipping. A ring of four entries with one bad point still
        // has three points and is kept, but with two bad points only two remain and the area is
        // dropped.
        if (polygon.size() < 3) {
            return null;
        }

        AlertPolygon alert = new AlertPolygon(id, polygon, Color.parseColor(color));
        alert.code = json.optString("code", null);
        alert.event = json.optString("event", null);
        alert.issueTime = parseDate(json.optString("issuetime", null));
        alert.expireTime = parseDate(json.optString("expiretime", null));
        return alert;
    }

    @NonNull
    @Override
    public AlertPolygonArray parse(@NonNull JSONArray jsonArray) {
        APIList<AlertPolygon> list = super.parse(jsonArray);
        return new AlertPolygonArray(list);
    }

    @Nullable
    private Date parseDate(@Nullable String text) {
        // Missing keys arrive here as null through the null fallback, so the date parser is called
        // only for text that exists.
        if (text == null) {
            return null;
        }
        try {
            return getBaronDateParse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
