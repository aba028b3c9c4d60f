/*
 * Full-screen, untitled screen shown while offline; it registers itself as the connectivity
 * listener on each resume, finishes once a connection is reported, and ignores back presses.
 */
package com.bradanor.mobilemet.views;

import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.receivers.ConnectivityChangeReceiver;
import com.wsil.android.weather.R;

public class NoInternetActivity extends AppCompatActivity implements ConnectivityChangeReceiver.ConnectionChangeListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be requested before setContentView, or the window feature cannot be applied.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_no_internet);
    }

    @Override
    public void onNetworkConnectionChanged(boolean connected) {
        if(connected)
            finish();
    }

    @Override
    public void onBackPressed() {
        // Do nothing here so that the back "button" won't work when it gets tapped
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered in onResume so this screen receives connectivity changes whenever it comes to
        // the front.
        SybeMexApplication.getInstance().setConnectionListener(this);
    }
}
