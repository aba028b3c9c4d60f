package com.bradanor.android;

import android.util.Log;

import com.bradanor.webapi.BaronWebConnector;

/**
 * The connector as the app uses it: version 1 of the web API, logging to the Android log.
 */
public class AndroidBaronWebConnector extends BaronWebConnector {
    private static final String API_VERSION = "v1";
    private static final String TAG = "BaronWebConnector";

    public AndroidBaronWebConnector(AuthStore authStore, String hostName, String alertsHostName,
                                    String mobileHostName, String keystoreHostName, String ugcHostName,
                                    String keystoreKey, String keystoreOpenSecret, String userAgent,
                                    String privateAccessKey) {
        super(authStore,
                new BaronWebApiDetails(hostName, alertsHostName, mobileHostName, keystoreHostName, ugcHostName,
                        keystoreKey, keystoreOpenSecret, API_VERSION, userAgent, privateAccessKey),
                (level, content) -> Log.println(level == ERR ? Log.ERROR : level == INFO ? Log.INFO : Log.DEBUG, TAG, content));
    }
}
