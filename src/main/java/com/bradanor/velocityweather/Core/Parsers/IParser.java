/*
 * Contract for the parsers: the array overload returns a list, and the object overload may return
 * null. The list return type is raw, so callers get no element type from the interface itself.
 */
package com.bradanor.velocityweather.Core.Parsers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.APIModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the data API's JSON into models: an array into a list, an object into one model.
 */
public interface IParser {
    @NonNull
    APIList parse(@NonNull JSONArray jsonArray);

    @Nullable
    APIModel parse(@NonNull JSONObject jsonObject);
}
