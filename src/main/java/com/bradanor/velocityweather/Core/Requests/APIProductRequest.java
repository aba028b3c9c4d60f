/*
 * Builds the signed URL for a method path and its parameters, and passes a result or an error to
 * the callback unless the request was cancelled. Subclasses make the call and report through
 * handleResult or handleError. Because cancel may come from any thread, the cancelled flag is
 * volatile.
 */
package com.bradanor.velocityweather.Core.Requests;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One request to the data API: a path under the access key, its parameters, and the delivery of
 * its outcome. Once cancelled, it delivers nothing.
 */
public abstract class APIProductRequest {
    /**
     * A signature holds for a five-minute window and is dated at the window's middle.
     */
    private static final long SIGNATURE_WINDOW = 300;

    @NonNull
    private final String method;
    @Nullable
    private final APIParameters parameters;
    private volatile boolean cancelled;

    protected APIProductRequest(@NonNull String method, @Nullable APIParameters parameters) {
        this.method = Preconditions.checkNotNull(method, "method cannot be null");
        this.parameters = parameters;
    }

    public void cancel() {
        cancelled = true;
        onCancel();
    }

    public abstract void onCancel();

    /**
     * "https://{host}/v1/{key}/{method}?{parameters&}ts={T}&sig={S}", where S is the URL-safe
     * Base64 HMAC-SHA1 of "{key}:{T}" under the key's secret.
     */
    @NonNull
    public String getUrl() {
        String key = Preconditions.checkNotNull(SDKConfiguration.getAccessKey(), "access key is not set");
        String secret = Preconditions.checkNotNull(SDKConfiguration.getAccessKeySecret(), "access key secret is not set");
        long now = System.currentTimeMillis() / 1000;
        // Rounds down to the start of the window and adds half a window. At now = 1000 s this
        // gives 1000 - 100 + 150 = 1050, and every second from 900 to 1199 gives the same value.
        long timestamp = now - now % SIGNATURE_WINDOW + SIGNATURE_WINDOW / 2;
        // An empty query leaves the URL as "?ts=…&sig=…" with no stray "&" before ts.
        String query = parameters == null ? "" : parameters.toQueryString();

        return String.format(Locale.US, "https://%1$s/v1/%2$s/%3$s?%4$sts=%5$d&sig=%6$s",
                SDKConfiguration.getHost(), key, method, query.isEmpty() ? "" : query + "&",
                timestamp, sign(secret, key + ":" + timestamp));
    }

    /**
     * The signed line holds only the key and the timestamp, so every request within one window
     * carries the same sig.
     */
    private static String sign(String secret, String line) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] digest = mac.doFinal(line.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the digest on one line, and URL_SAFE uses '-' and '_' in place of '+'
            // and '/', so the result fits in a query; the '=' padding is kept.
            return Base64.encodeToString(digest, Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    protected void handleResult(@NonNull APICallback callback, @NonNull APIModel model) {
        deliver(callback, () -> callback.onResponse(model));
    }

    protected void handleError(@NonNull APICallback callback, @NonNull Error error) {
        deliver(callback, () -> callback.onError(error));
    }

    private void deliver(APICallback callback, Runnable call) {
        if (cancelled) {
            return;
        }
        // Only UIThreadAPICallback calls are moved to the main thread, and only when the caller is
        // on another thread; any other callback runs on the thread that delivers.
        if (callback instanceof UIThreadAPICallback && Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // Checked again because cancel may come after the post and before this runs.
                if (!cancelled) {
                    call.run();
                }
            });
        } else {
            call.run();
        }
    }
}
