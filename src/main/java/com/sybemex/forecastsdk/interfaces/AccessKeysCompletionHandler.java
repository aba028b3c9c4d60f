/*
 * Callback pair for a key request: onSuccess gets the key with its secret, onFailure a non-null
 * cause.
 */
package com.sybemex.forecastsdk.interfaces;

import androidx.annotation.NonNull;

/**
 * Hears the access key pair the keystore issued, or why it issued none.
 */
public interface AccessKeysCompletionHandler {
    void onSuccess(String accessKey, String accessKeySecret);

    void onFailure(@NonNull Throwable throwable);
}
