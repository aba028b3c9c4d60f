/*
 * Callback pair for a server request: onSuccess takes the parsed JSON body, onFailure a non-null
 * cause.
 */
package com.sybemex.forecastsdk.interfaces;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Hears the outcome of a server call: its reply, which may be null, or the failure.
 */
public interface PostCompletionHandler {
    void onSuccess(JSONObject json);

    void onFailure(@NonNull Throwable throwable);
}
