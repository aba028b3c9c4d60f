/*
 * Stand-in for Firebase messaging's FirebaseMessagingService (not on the class path here: its host
 * is Google's servers and the Play services app, which deliver the pushes). A plain Service whose
 * subclass hears pushes and new tokens; the sender (FCM, or a test in its place) calls
 * onMessageReceived with the message and onNewToken with the token. Only the members this project
 * calls.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

public class FirebaseMessagingService extends Service {

    /** A push for this app arrived. */
    public void onMessageReceived(@NonNull RemoteMessage message) {
    }

    /** This app install has a new push token. */
    public void onNewToken(@NonNull String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binder here; the real service turns delivered intents into these calls itself.
        return null;
    }
}
