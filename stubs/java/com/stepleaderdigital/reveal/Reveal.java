/*
 * Stand-in for the Reveal location-beacon SDK (not served by any registry here): a plain no-op
 * with only the members this project calls.
 */
package com.stepleaderdigital.reveal;

import android.app.Application;

public final class Reveal {
    private static final Reveal instance = new Reveal();

    private Reveal() {
    }

    public static Reveal getInstance() {
        return instance;
    }

    public void setAPIKey(String key) {
    }

    public void start(Application application) {
    }
}
