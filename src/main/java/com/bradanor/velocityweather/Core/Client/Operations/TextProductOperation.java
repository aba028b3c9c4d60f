/*
 * Each executeAsync call runs fetch on a shared thread pool, then passes the callback either the
 * JSONObject or an Error that wraps the failure. fetch keeps the open connection in a volatile
 * field so cancel, called from another thread, can set the flag and disconnect it. A read broken
 * by that disconnect ends in an exception whose callback the flag then suppresses.
 */
package com.bradanor.velocityweather.Core.Client.Operations;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.APICallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Fetches one JSON document on a background thread and hands its object to the callback, on
 * that thread. A reply of status 400 or above, or one that is not a JSON object, is an error.
 */
public class TextProductOperation {
    /**
     * Shared by all instances; a cached pool makes threads as needed and reuses idle ones.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final int TIMEOUT_MS = 20 * 1000;

    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    /**
     * The raw callback is given a JSONObject, so callers pass an APICallback<JSONObject>.
     */
    @SuppressWarnings("unchecked")
    public void executeAsync(@NonNull String url, @NonNull APICallback callback) {
        EXECUTOR.execute(() -> {
            try {
                JSONObject json = fetch(url);
                if (!cancelled) {
                    callback.onResponse(json);
                }
            } catch (IOException | JSONException e) {
                if (!cancelled) {
                    callback.onError(new Error(e.getMessage(), e));
                }
            }
        });
    }

    public void cancel() {
        cancelled = true;
        // Read once into a local so the check and the disconnect use the same connection.
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    private JSONObject fetch(String url) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        connection = conn;
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // Setting Accept-Encoding by hand turns off HttpURLConnection's transparent
            // decompression, so the body is unzipped below whenever Content-Encoding says gzip.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            int status = conn.getResponseCode();
            // A status of 400 or above reads the error stream, which may be null; the body is then
            // "".
            InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = stream == null ? "" : read("gzip".equalsIgnoreCase(conn.getContentEncoding())
                    ? new GZIPInputStream(stream) : stream);
            if (status >= 400) {
                throw new IOException("Server response: " + status + " " + body);
            }
            // An empty or non-object body throws JSONException, which also reaches onError.
            return new JSONObject(body);
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
