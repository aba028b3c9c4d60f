package com.sybemex.forecastsdk.utils;

import android.util.Base64;

import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Helpers for the SDK's server calls.
 */
public final class Util {
    private Util() {
    }

    /**
     * Base64 on one line, with padding; urlSafe writes '-' and '_' in place of '+' and '/'.
     */
    public static String base64encode(byte[] data, boolean urlSafe) {
        return Base64.encodeToString(data, Base64.NO_WRAP | (urlSafe ? Base64.URL_SAFE : 0));
    }

    /**
     * The device's language, such as "en"; null when the locale names none.
     */
    public static String getLanguageCodeFromDevice() {
        String language = Locale.getDefault().getLanguage();
        return language == null || language.isEmpty() ? null : language;
    }

    /**
     * Reads values out of a JSON object: an optional value gives the default when the key is
     * missing; a missing required value throws IllegalArgumentException.
     */
    public static class Json {
        public static boolean get_optional_boolean(JsonObject obj, String key, boolean default_value) {
            return obj.has(key) ? obj.get(key).getAsBoolean() : default_value;
        }

        public static float get_optional_float(JsonObject obj, String key, float default_value) {
            return obj.has(key) ? obj.get(key).getAsFloat() : default_value;
        }

        public static int get_optional_int(JsonObject obj, String key, int default_value) {
            return obj.has(key) ? obj.get(key).getAsInt() : default_value;
        }

        public static String get_optional_string(JsonObject obj, String key, String default_value) {
            return obj.has(key) ? obj.get(key).getAsString() : default_value;
        }

        public static String get_required_string(JsonObject obj, String key) {
            if (!obj.has(key)) {
                throw new IllegalArgumentException("Missing required string: " + key);
            }
            return obj.get(key).getAsString();
        }
    }
}
