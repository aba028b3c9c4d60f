/*
 * Searches a JSON tree depth first for a key whose value is of a given type. Each object's own key
 * is checked before its children are searched.
 */
package com.bradanor.velocityweather.Utilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Finds a key at any depth of a JSON object, depth first, looking into nested objects and the
 * objects inside arrays.
 */
public final class JsonHelper {
    /**
     * A holder of static helpers, with a private constructor so it cannot be built.
     */
    private JsonHelper() {
    }

    @Nullable
    public static JSONArray recursiveArrayForKey(@NonNull JSONObject json, @NonNull String key) {
        // The cast holds because find only returns values that are instances of the type; null is
        // returned when none is found.
        return (JSONArray) find(json, key, JSONArray.class);
    }

    @Nullable
    public static JSONObject recursiveObjectForKey(@NonNull JSONObject json, @NonNull String key) {
        // The first object found under the key wins, even when others lie deeper or later in the
        // tree.
        return (JSONObject) find(json, key, JSONObject.class);
    }

    @Nullable
    private static Object find(Object node, String key, Class<?> type) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            // opt gives null for a missing key, and isInstance is false for null.
            Object value = object.opt(key);
            // A value of the wrong type under the key does not stop the search; the walk then goes
            // through the children, that value among them.
            if (type.isInstance(value)) {
                return value;
            }
            // Children are searched in the order keys() returns them, and the first match anywhere
            // below wins.
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                Object found = find(object.opt(keys.next()), key, type);
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            // Arrays are searched item by item, and only their objects and nested arrays can hold
            // a match.
            for (int i = 0; i < array.length(); i++) {
                Object found = find(array.opt(i), key, type);
                if (found != null) {
                    return found;
                }
            }
        }
        // Strings, numbers and other plain values cannot hold keys, so they end the search here.
        return null;
    }
}
