/*
 * Reads the visible location from BSFavLocManager once, when the view is built, and fills the
 * title and a plain text list from that location's alerts. The view does not follow later changes;
 * it reflects the alerts held at creation time.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.models.BSLocationModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The alerts of the location the forecast pages show: each one's event, headline and
 * description, or a short message when there are none.
 */
public class AlertDisplayFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alert_display, container, false);
        TextView title = view.findViewById(R.id.tv_alertsTitle);
        ListView list = view.findViewById(R.id.lv_alerts);

        BSLocationModel location = BSFavLocManager.getInstance().getVisibleLocation();
        // With no visible location the list gets no adapter, so only the title shows.
        if (location == null) {
            title.setText(R.string.sdk_forecast_no_visible_location);
            return view;
        }
        // The nickname wins when set; otherwise the actual name is used.
        String name = location.getNickName() != null ? location.getNickName() : location.getActualName();
        title.setText(getString(R.string.sdk_forecast_alerts_for, name));

        List<String> lines = new ArrayList<>();
        List<Alert> alerts = location.getAlerts();
        if (alerts == null || alerts.isEmpty()) {
            // The no-alerts message goes in as the single list row.
            lines.add(getString(R.string.sdk_forecast_no_alerts));
        } else {
            for (Alert alert : alerts) {
                // One row per alert; a blank line separates its headline from its description.
                lines.add(alert.event + "\n" + alert.headline + "\n\n" + alert.description);
            }
        }
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, lines));
        return view;
    }
}
