/*
 * Stand-in for Google Play services basement's ApiException (basement is not on the class path
 * here: its host is the Google Play services app). Only the members this project calls.
 */
package com.google.android.gms.common.api;

import androidx.annotation.NonNull;

public class ApiException extends Exception {
    private final int statusCode;

    /**
     * The message is "statusCode: message".
     */
    public ApiException(int statusCode, @NonNull String message) {
        // The real class is built from a Status instead.
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
