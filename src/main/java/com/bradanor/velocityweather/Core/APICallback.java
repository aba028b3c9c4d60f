/*
 * T is the model a successful request produces; a failure arrives through onError rather than
 * being thrown.
 */
package com.bradanor.velocityweather.Core;

import androidx.annotation.NonNull;

/**
 * Hears the outcome of a request: its model, or the error that stopped it.
 */
public interface APICallback<T> {
    void onResponse(@NonNull T response);

    void onError(@NonNull Error error);
}
