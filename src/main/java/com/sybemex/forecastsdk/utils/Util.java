/*
 * Small static helpers: Base64 encoding without line breaks, the device language, and the JSON
 * readers shared with the app's config classes.
 */
package com.sybemex.forecastsdk.utils;

import android.util.Base64;

import java.util.Locale;

/**
 * Helpers for the SDK's server calls and its config.
 */
public final class Util {
    private Util() {
    }

    /**
     * Base64 on one line, with padding; urlSafe writes '-' and '_' in place of '+' and '/'.
     */
    public static String base64encode(byte[] data, boolean urlSafe) {
        // NO_WRAP keeps the output on one line, and URL_SAFE changes only the alphabet, so padding
        // stays. Example: bytes {0xfb, 0xff} give "+/8=", or "-_8=" when urlSafe is set.
        return Base64.encodeToString(data, Base64.NO_WRAP | (urlSafe ? Base64.URL_SAFE : 0));
    }

    /**
     * The device's language, such as "en"; null when the locale names none.
     */
    public static String getLanguageCodeFromDevice() {
        String language = Locale.getDefault().getLanguage();
        // Locale.getLanguage gives an empty string for a locale with no language, and that case is
        // returned as null.
        return language == null || language.isEmpty() ? null : language;
    }

    /**
     * The product config's JSON readers: the app's, which read the same config format. An
     * optional value gives the default when the key is missing; a missing required value throws
     * IllegalArgumentException.
     */
    public static class Json extends com.bradanor.mobilemet.Util.Json {
    }
}
