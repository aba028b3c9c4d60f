/*
 * Stand-in for Firebase analytics (its host is Google's servers, not reached here): a plain no-op
 * with only the members this project calls.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
    }

    public void logEvent(String name, Bundle parameters) {
    }
}
