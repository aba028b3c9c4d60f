/*
 * Tracks one flag through the resume and pause lifecycle callbacks; isRunning reads it, and the
 * two setters are its only writers.
 */
package com.sybemex.forecastsdk.core;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The SDK's base activity: it knows whether it is running, that is in the foreground between
 * onResume and onPause. A subclass may keep the flag elsewhere by overriding all three methods.
 */
public class BaseActivity extends AppCompatActivity {
    private boolean running;

    public boolean isRunning() {
        return running;
    }

    public void setRunning() {
        running = true;
    }

    public void stopRunning() {
        running = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set after super.onResume, so the flag turns true only once the activity has resumed;
        // before the first onResume it is false.
        setRunning();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared after super.onPause, as soon as the activity leaves the foreground.
        stopRunning();
    }
}
