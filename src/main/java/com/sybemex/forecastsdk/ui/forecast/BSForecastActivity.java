/*
 * Chooses the screen to show from the "moduleType" intent extra and adds either the forecast pager
 * fragment or the alerts inbox fragment into a FrameLayout built in code. The forecast pager is
 * used only when BaronForecast reports velocity use and the type is FORECAST_ONLY or BOTH; every
 * other case, including a missing extra, gets the alerts inbox. isRunning, setRunning and
 * stopRunning share one "active" flag in a private preferences file named after the local class
 * name. Permission results are passed on to GPSManager, and the map button opens BSMapActivity.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.core.BaseActivity;
import com.sybemex.forecastsdk.interfaces.BSLocationDelegate;
import com.sybemex.forecastsdk.ui.baronalerts.BSAlertsInboxFragment;
import com.sybemex.forecastsdk.ui.maps.BSMapActivity;

/**
 *  Hosts either the forecast pages or the alerts inbox, depending on the requested module type.
 */
public class BSForecastActivity extends BaseActivity implements BSLocationDelegate {

    public enum AllowedModuleType {
        FORECAST_ONLY,	//Just displays the forecast for locations
        ALERTS_ONLY,	//Just displays the Alerts for locations
        BOTH			//Displays both forecast and alerts
    }

    @Override public boolean isRunning(){
        // With nothing stored yet under "active", the default makes this report true.
        SharedPreferences preferences = getSharedPreferences(getLocalClassName(), Context.MODE_PRIVATE);
        return preferences.getBoolean("active", true);
    }

    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bsforecast);

        //the launching app passes in which modules to show
        AllowedModuleType optionType = (AllowedModuleType) getIntent().getSerializableExtra("moduleType");

        // The FrameLayout becomes the content view, and its id R.id.initial_fragment is the
        // container that both fragment transactions below add into.
        FrameLayout layout = new FrameLayout(this);
        layout.setId(R.id.initial_fragment);
        setContentView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Only on first creation, because after recreation the fragment manager restores the
        // fragment it held, and adding again would stack a second copy in the container.
        if (savedInstanceState == null) {
            if (BaronForecast.getInstance().isUsingVelocity() && (optionType == AllowedModuleType.FORECAST_ONLY || optionType == AllowedModuleType.BOTH)){
                BSForecastFragment bsForecastFragment = new BSForecastFragment();
                // Registering this activity as delegate lets a map button press in the pages reach
                // radarViewMapButtonPressed below.
                bsForecastFragment.setDelegate(this);
                getSupportFragmentManager().beginTransaction().add(R.id.initial_fragment,bsForecastFragment).commit();
            }else{
                BSAlertsInboxFragment bsAlertsFragment = new BSAlertsInboxFragment();
                Bundle bundle = new Bundle();
                // inboxOnly is 1 only for ALERTS_ONLY; for example, BOTH without velocity reaches
                // this branch with 0, and so does a null type.
                bundle.putInt("inboxOnly",(optionType == AllowedModuleType.ALERTS_ONLY) ? 1:0);
                bundle.putInt("allowDone",1);
                bsAlertsFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().add(R.id.initial_fragment,bsAlertsFragment).commit();
            }
        }

        // R.bool.portrait_only is a resource flag, so orientation can be locked per configuration
        // without code changes.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so GPSManager sees location permission answers given while this activity is in
        // front.
        GPSManager.getInstance().onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    @Override public void radarViewMapButtonPressed() {
        Intent mapIntent = new Intent(this,BSMapActivity.class);
        startActivity(mapIntent);
    }

    @Override public void setRunning(){
        SharedPreferences preferences = getSharedPreferences(getLocalClassName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("active", true);
        // commit() writes synchronously, so a read through isRunning straight after sees the new
        // value.
        editor.commit();
    }

    @Override public void stopRunning(){
        SharedPreferences preferences = getSharedPreferences(getLocalClassName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("active", false);
        editor.commit();
    }

}
