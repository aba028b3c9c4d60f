/*
 * Caps pooled HTTP connections per route for the Apache client's connection manager.
 */
package com.bradanor.webapi;

import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;

/**
 * Connections allowed to each host: enough for the requests the app runs at once, well under the
 * pool's total of 20.
 */
class ConnManagerPerHostParams implements ConnPerRoute {
    private static final int MAX_PER_HOST = 10;

    @Override
    public int getMaxForRoute(HttpRoute route) {
        return MAX_PER_HOST;
    }
}
