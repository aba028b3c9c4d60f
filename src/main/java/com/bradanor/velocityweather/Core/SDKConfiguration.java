/*
 * Holds process-wide settings that APIProductRequest reads each time it builds a URL: the host and
 * the access key pair. All three start null and stay null until they are set. The fields are
 * volatile, so a value set on one thread is seen by requests built on another.
 */
package com.bradanor.velocityweather.Core;

import androidx.annotation.Nullable;

/**
 * Where the data API is and the key pair that signs each request to it.
 */
public final class SDKConfiguration {
    private static volatile String host;
    private static volatile String accessKey;
    private static volatile String accessKeySecret;

    private SDKConfiguration() {
    }

    /**
     * The data API's host, with its port where it has one: "host:port".
     */
    public static void setHost(@Nullable String apiHost) {
        host = apiHost;
    }

    public static void setSharedAccessKeyAndSecret(@Nullable String key, @Nullable String secret) {
        accessKey = key;
        accessKeySecret = secret;
    }

    @Nullable
    public static String getHost() {
        return host;
    }

    @Nullable
    public static String getAccessKey() {
        return accessKey;
    }

    @Nullable
    public static String getAccessKeySecret() {
        return accessKeySecret;
    }
}
