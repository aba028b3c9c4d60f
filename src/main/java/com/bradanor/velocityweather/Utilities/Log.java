/*
 * Sends messages to Android's verbose and error logs, each under the single tag TAG.
 */
package com.bradanor.velocityweather.Utilities;

/**
 * The SDK's log, under one tag.
 */
public final class Log {
    private static final String TAG = "VelocityWeather";

    private Log() {
    }

    public static void v(String message) {
        // A null message is logged as the text "null".
        android.util.Log.v(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        android.util.Log.e(TAG, String.valueOf(message));
    }
}
