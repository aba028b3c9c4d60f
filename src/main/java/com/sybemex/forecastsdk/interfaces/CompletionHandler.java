/*
 * Callback pair for an operation that returns no value; onFailure receives a non-null cause.
 */
package com.sybemex.forecastsdk.interfaces;

import androidx.annotation.NonNull;

/**
 * Hears whether an operation succeeded.
 */
public interface CompletionHandler {
    void onSuccess();

    void onFailure(@NonNull Throwable throwable);
}
