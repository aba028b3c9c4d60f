/*
 * Reads five alert-text strings from the app's resources once and keeps them in a lazily created
 * singleton whose public final fields callers read directly. The context comes from
 * ApplicationContextManager, which must be ready before the first getInstance call.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;

import com.sybemex.forecastsdk.R;

/**
 * The pieces of the sentences that describe an alert, in the device's language.
 */
public class StringManager {
    private static StringManager instance;

    public final String multipleLocationText;
    public final String singleLocationText;
    public final String wasIssuedForText;
    public final String atTextAlertDetails;
    public final String alertShareWithBTIText;

    private StringManager(Context context) {
        multipleLocationText = context.getString(R.string.alert_multiple_locations);
        singleLocationText = context.getString(R.string.alert_single_location);
        wasIssuedForText = context.getString(R.string.alert_was_issued_for);
        atTextAlertDetails = context.getString(R.string.alert_at);
        alertShareWithBTIText = context.getString(R.string.alert_share_bti);
    }

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public static synchronized StringManager getInstance() {
        if (instance == null) {
            // The strings are read once, here, in whatever locale the app context has at that
            // moment, and the final fields keep them from then on.
            instance = new StringManager(ApplicationContextManager.getInstance().getAppContext());
        }
        return instance;
    }
}
