/*
 * Turns each {"time", "created"} object into a ProductInstance, or into null when the time is
 * absent or the ProductInstance constructor rejects it with a ParseException.
 */
package com.bradanor.velocityweather.Core.Parsers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.ProductInstance;

import org.json.JSONObject;

import java.text.ParseException;

/**
 * Reads a product's instances: {"time", "created"}. An instance without a time that parses is
 * dropped.
 */
public class ProductInstanceParser extends Parser {
    @Nullable
    @Override
    protected ProductInstance parseDataItem(@NonNull JSONObject json) {
        String time = json.optString("time", null);
        if (time == null) {
            return null;
        }
        try {
            // A missing "created" is passed on as an empty string rather than null.
            return new ProductInstance(time, json.optString("created", ""));
        } catch (ParseException e) {
            return null;
        }
    }
}
