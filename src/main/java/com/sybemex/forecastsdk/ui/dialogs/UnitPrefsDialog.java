/*
 * Shows a single-choice list of the two unit systems with the SDK's current setting checked; one
 * tap stores the choice through BaronForecast and closes the dialog.
 */
package com.sybemex.forecastsdk.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;

/**
 * Lets the user pick imperial or metric units. The choice is the SDK's setting, so every screen
 * listening to it follows.
 */
public class UnitPrefsDialog extends DialogFragment {
    /**
     * Indexed by the tapped position, so its order must match the names array built in
     * onCreateDialog.
     */
    private static final BaronForecast.BSForecastUnits[] CHOICES = {
            BaronForecast.BSForecastUnits.Imperial, BaronForecast.BSForecastUnits.Metric
    };

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] names = {getString(R.string.sdk_units_imperial), getString(R.string.sdk_units_metric)};
        // Any setting other than Metric checks Imperial at index 0.
        int checked = BaronForecast.getInstance().getUnits() == BaronForecast.BSForecastUnits.Metric ? 1 : 0;
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.sdk_units_title)
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BaronForecast.getInstance().setUnits(CHOICES[which]);
                        // There is no OK button: the tap both saves and dismisses.
                        dismiss();
                    }
                })
                .create();
    }
}
