/*
 * A singleton that keeps the application context, so code with no activity, such as the
 * SharedPreferences lookups, can reach one.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;

/**
 * Holds the application's context for the SDK's parts that outlive any screen.
 */
public class ApplicationContextManager {
    private static final ApplicationContextManager instance = new ApplicationContextManager();

    private Context appContext;

    public static ApplicationContextManager getInstance() {
        return instance;
    }

    public Context getAppContext() {
        return appContext;
    }

    public void setContext(Context context) {
        // Only the application context is kept, so a passed activity is not held; getAppContext
        // returns null until this runs.
        this.appContext = context.getApplicationContext();
    }
}
