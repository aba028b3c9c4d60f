/*
 * Stand-in for Firebase instance id's FirebaseInstanceId (not on the class path here: its host is
 * Google's servers). The token is made on the device: a random id kept in the app's
 * SharedPreferences. Only the members this project calls.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final String PREFS_NAME = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    @NonNull
    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Completes with this app install's token: made once, then the same on every call and run.
     * getInstance() takes no context, so the preferences are the running application's.
     */
    @NonNull
    public synchronized Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = ActivityThread.currentApplication()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        // Already complete when returned; the real task finishes only once the token comes back
        // from Firebase's servers.
        return Tasks.forResult(new InstanceIdResult(token));
    }
}
