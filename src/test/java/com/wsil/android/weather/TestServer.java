/*
 * Starts the replacement server on the port named at the end of the app's hostName resource.
 */
package com.wsil.android.weather;

import com.wsil.android.weather.stubs.ReplacementServer;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the replacement server on the port the app's settings name.
 */
public final class TestServer {
    private TestServer() {
    }

    /** The app's data host, "localhost:PORT", with the server running there. */
    public static String start() {
        String host = RuntimeEnvironment.getApplication().getString(R.string.hostName);
        // Parses what follows the first colon, so "localhost:8080" gives 8080.
        ReplacementServer.start(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
        return host;
    }
}
