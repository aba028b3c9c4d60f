/*
 * Stand-in for Firebase instance id's InstanceIdResult (not on the class path here: its host is
 * Google's servers). Only the members this project calls.
 */
package com.google.firebase.iid;

import androidx.annotation.NonNull;

public final class InstanceIdResult {
    private final String token;

    InstanceIdResult(@NonNull String token) {
        this.token = token;
    }

    @NonNull
    public String getToken() {
        return token;
    }
}
