/*
 * Parser for alerts: parseDataItem copies the text fields straight from the item and never returns
 * null, so every item, even an empty object, yields an alert. parse wraps the list into an
 * AlertArray.
 */
package com.bradanor.velocityweather.Core.Parsers.NWS;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.bradanor.velocityweather.Core.Models.NWS.AlertArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the alerts in force at a point. Fields an alert lacks stay null.
 */
public class AlertParser extends Parser {
    @NonNull
    @Override
    protected Alert parseDataItem(@NonNull JSONObject json) {
        Alert alert = new Alert();
        // Every text field uses a null fallback, so no field is required.
        alert.id = json.optString("id", null);
        alert.event = json.optString("event", null);
        alert.headline = json.optString("headline", null);
        alert.description = json.optString("description", null);
        alert.severity = json.optString("severity", null);

        // A missing or malformed time leaves its field null.
        try {
            alert.issueTime = getBaronDateParse(json.optString("issuetime"));
        } catch (ParseException e) {
        }

        // Each time has its own try, so a bad issue time still lets the expire time be read.
        try {
            alert.expireTime = getBaronDateParse(json.optString("expiretime"));
        } catch (ParseException e) {
        }

        return alert;
    }

    @NonNull
    @Override
    public AlertArray parse(@NonNull JSONArray jsonArray) {
        APIList<Alert> list = super.parse(jsonArray);
        return new AlertArray(list);
    }
}
