package com.bradanor.mobilemet.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.wsil.android.weather.R;

/**
 * The place of an ad. The ad network is not part of this build, so it shows a plain box naming
 * its unit ("unit" argument), banner-sized.
 */
public class AdViewFragment extends Fragment {
    private static final int BANNER_HEIGHT_DP = 50;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView box = new TextView(getContext());
        box.setText(getString(R.string.sdk_forecast_ad, getArguments().getString("unit")));
        box.setGravity(Gravity.CENTER);
        box.setBackgroundResource(R.drawable.sdk_ad_placeholder);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BANNER_HEIGHT_DP,
                getResources().getDisplayMetrics());
        box.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return box;
    }
}
