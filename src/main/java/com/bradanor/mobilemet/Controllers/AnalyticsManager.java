package com.bradanor.mobilemet.Controllers;

import android.content.Context;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the app's events and page views to both analytics services.
 */
public class AnalyticsManager {
    private static final AnalyticsManager instance = new AnalyticsManager();
    private static final String PAGE_VIEW = "Page_View";

    private Context context;
    private FirebaseAnalytics firebaseAnalytics;

    public static AnalyticsManager getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setupAnalytics() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void logEvent(String eventName) {
        logEvent(eventName, (Map<String, String>) null);
    }

    public void logEvent(String eventName, Map<String, String> parameters) {
        Bundle bundle = new Bundle();
        if (parameters != null) {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                bundle.putString(parameter.getKey(), parameter.getValue());
            }
            FlurryAgent.logEvent(eventName, parameters);
        } else {
            FlurryAgent.logEvent(eventName);
        }
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    /**
     * An event with a Bundle of string parameters, or with none for null (typed Object so that a
     * bare null picks the Map form).
     */
    public void logEvent(String eventName, Object bundle) {
        Map<String, String> parameters = new HashMap<>();
        if (bundle instanceof Bundle) {
            for (String key : ((Bundle) bundle).keySet()) {
                parameters.put(key, String.valueOf(((Bundle) bundle).get(key)));
            }
        }
        logEvent(eventName, parameters);
    }

    public void logPageView(Object view) {
        logPageView(view, (Map<String, String>) null);
    }

    public void logPageView(Object view, String title) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("title", title);
        logPageView(view, parameters);
    }

    public void logPageView(Object view, Map<String, String> parameters) {
        Map<String, String> all = parameters == null ? new HashMap<>() : new HashMap<>(parameters);
        all.put("page", view.getClass().getSimpleName());
        logEvent(PAGE_VIEW, all);
    }
}
