/*
 * Collects name and value pairs in a LinkedHashMap and joins them into a form-encoded query
 * string.
 */
package com.bradanor.velocityweather.Core;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request's query parameters, kept in the order they were put.
 */
public class APIParameters {
    private final Map<String, String> values = new LinkedHashMap<>();

    public void put(@NonNull String name, @NonNull String value) {
        // Putting a name again replaces its value but keeps its first position, as LinkedHashMap
        // does on reinsertion.
        values.put(name, value);
    }

    /**
     * The form-encoded query, such as "max_age=24&name=Fort+Myers"; "" with no parameters.
     */
    @NonNull
    public String toQueryString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // URLEncoder turns spaces into + and percent-encodes reserved characters, so "Fort
                // Myers" becomes "Fort+Myers".
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported on every Java platform, so this line is not expected to run.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
