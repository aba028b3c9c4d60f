package com.bradanor.mobilemet.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.interfaces.BSLocationDelegate;
import com.sybemex.forecastsdk.ui.forecast.BSForecastFragment;
import com.wsil.android.weather.R;

/**
 * The forecast page: the SDK's forecast pager with the page's ads; its radar button opens the
 * map page.
 */
public class ForecastViewFragment extends Fragment implements BSLocationDelegate {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getContext());
        frame.setId(R.id.forecastContainer);
        if (savedInstanceState == null) {
            // The pager takes the SDK's ad units when it is made.
            BaronForecast.getInstance().forecastAdKeys = Util.setupAdsForForecast(this);
            BSForecastFragment forecast = BSForecastFragment.newInstance();
            forecast.setDelegate(this);
            getChildFragmentManager().beginTransaction().add(R.id.forecastContainer, forecast).commit();
        }
        return frame;
    }

    @Override
    public void radarViewMapButtonPressed() {
        SybeMexApplication.getInstance().tabController.requestTab(TabController.TabType.STD_MAP);
    }
}
