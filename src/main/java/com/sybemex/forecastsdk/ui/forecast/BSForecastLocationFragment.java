/*
 * Builds the page once per view: onCreateView finds the location through the data source,
 * registers two listeners on it, asks it to refresh and binds every section, and onDestroyView
 * removes the listeners and clears the view field. Each bind method returns early unless both the
 * view and the model exist, so listener callbacks, setAdUnits and updateMetrics do nothing outside
 * the view's lifetime. The weather listener redraws only the section that changed. Units are read
 * from BaronForecast at every bind, which is why updateMetrics just rebinds.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Models.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSLocationManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.interfaces.BSLocationDataSource;
import com.sybemex.forecastsdk.interfaces.BSLocationDelegate;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.models.BSCoreLocationModelListener;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;
import com.sybemex.forecastsdk.utils.ImageUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One location's forecast page: current conditions, alerts, the hourly and daily forecasts, a
 * radar button and an ad slot. The page finds its location through the data source by id, and
 * refreshes and follows the location's weather and names while its view exists. A location
 * geocoded again, as the device location is after each fix, has its weather fetched again.
 */
public class BSForecastLocationFragment extends Fragment {
    private static final String ARG_UUID = "uuid";
    private static final String ARG_IS_DEVICE = "isDeviceLocation";
    /** Where the wind blows from, clockwise from north in 22.5° steps. */
    private static final String[] COMPASS = {
            "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"
    };

    /**
     * Empty by default, so bindAd hides the slot until the host supplies units.
     */
    private ArrayList<BSAdInfo> adUnits = new ArrayList<>();
    /**
     * Replacing it takes effect only if setDataSource runs before onCreateView, where findLocation
     * searches it.
     */
    private BSLocationDataSource dataSource = new BSLocationManager();
    private BSLocationDelegate delegate;

    /**
     * Kept after onDestroyView, so getLocationID still returns the found location's id; reassigned
     * on each onCreateView.
     */
    @Nullable private BSLocationModel model;
    /**
     * Null outside the view's lifetime; every bind checks it, so late callbacks change nothing.
     */
    @Nullable private View view;

    private final BSWeatherLocationModelListener weatherListener = new BSWeatherLocationModelListener() {
        @Override
        public void didUpdateDailyForecast() {
            bindDaily();
        }

        @Override
        public void didUpdateHourlyForecast() {
            bindHourly();
        }

        @Override
        public void didUpdateCurrentConditions() {
            bindCurrent();
        }

        @Override
        public void didUpdateAlerts() {
            bindAlerts();
        }
    };

    private final BSCoreLocationModelListener locationListener = new BSCoreLocationModelListener() {
        @Override
        public void locationChanged() {
        }

        @Override
        public void locationNameChanged() {
            bindName();
        }

        @Override
        public void didUpdateTimezone() {
            // model is non-null here because this listener is only registered on a found model;
            // the hourly and daily times are formatted in its time zone.
            model.refreshWeatherData();
        }
    };

    /**
     * The id and the device flag travel in the arguments, so a recreated fragment can find its
     * location again.
     */
    public static BSForecastLocationFragment newInstance(String uuid, boolean isDeviceLocation) {
        BSForecastLocationFragment fragment = new BSForecastLocationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_UUID, uuid);
        args.putBoolean(ARG_IS_DEVICE, isDeviceLocation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The id of the location this page shows: once the page has found it, the location's own,
     * which the alerts server replaces when the location is sent to it.
     */
    @NonNull
    public String getLocationID() {
        if (model != null) {
            return model.getUuid();
        }
        String uuid = getArguments() == null ? null : getArguments().getString(ARG_UUID);
        return uuid == null ? "" : uuid;
    }

    public void setAdUnits(ArrayList<BSAdInfo> adUnits) {
        this.adUnits = adUnits;
        // Binds at once when the view exists; otherwise bindAll in onCreateView picks the units
        // up.
        bindAd();
    }

    public void setDataSource(BSLocationDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setDelegate(BSLocationDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Shows the values again in the units now chosen.
     */
    public void updateMetrics() {
        bindAll();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_bsforecast_location, container, false);
        view.findViewById(R.id.btn_radar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.radarViewMapButtonPressed();
                }
            }
        });

        model = findLocation();
        if (model != null) {
            // The listeners go on before refreshWeatherData, so an update from that refresh
            // reaches the page.
            model.addWeatherListener(weatherListener);
            model.addCoreLocationListener(locationListener);
            model.refreshWeatherData();
        }
        // Binds whatever the model already holds; with no model only the ad slot fills.
        bindAll();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the listeners stops the model from holding this page and calling binds after
        // the view is gone.
        if (model != null) {
            model.removeWeatherListener(weatherListener);
            model.removeCoreLocationListener(locationListener);
        }
        view = null;
    }

    /**
     * The device location, or the location with this page's id; null when it is gone.
     */
    @Nullable
    private BSLocationModel findLocation() {
        // The device flag wins over the id: a device page asks the data source for its device
        // location directly.
        if (getArguments() != null && getArguments().getBoolean(ARG_IS_DEVICE)) {
            return dataSource.getDeviceLocation();
        }
        // On the first view getLocationID is the argument id; on a later view it is the previously
        // found model's id, which follows an id the server replaced.
        for (BSLocationModel location : dataSource.getOrderedLocationList(false)) {
            if (location.getUuid().equals(getLocationID())) {
                return location;
            }
        }
        return null;
    }

    // ---BINDING---

    private void bindAll() {
        bindName();
        bindCurrent();
        bindAlerts();
        bindHourly();
        bindDaily();
        bindAd();
    }

    private void bindName() {
        if (view == null || model == null) {
            return;
        }
        String nickName = model.getNickName();
        String actualName = model.getActualName();
        // With a nickname, it is the title and the actual name goes underneath; without one, the
        // actual name is the title and text hides the second line for null.
        text(R.id.tv_locationName, nickName != null ? nickName : actualName);
        text(R.id.tv_locationPlace, nickName != null ? actualName : null);
    }

    private void bindCurrent() {
        if (view == null || model == null) {
            return;
        }
        Condition condition = model.getCondition();
        if (condition == null) {
            // Before any conditions arrive the section keeps its layout defaults.
            return;
        }
        text(R.id.tv_currentTemp, temperature(condition.temperature));
        text(R.id.tv_currentCondition, condition.weatherCodeText);
        icon((ImageView) view.findViewById(R.id.iv_currentIcon), condition.weatherCodeValue, !condition.daylight);
        String wind = speed(condition.windSpeed);
        if (condition.windDirection != null) {
            // Brings any angle into [0, 360): e.g. -30 gives 330 and 725 gives 5.
            double degrees = ((condition.windDirection.getSourceValue() % 360) + 360) % 360;
            // Each 22.5° sector is centered on its point, and % 16 folds rounding up to 16 back to
            // N: e.g. 350° gives round(15.56) = 16, so N; 100° gives round(4.44) = 4, so E.
            wind = COMPASS[(int) Math.round(degrees / 22.5) % 16] + " " + wind;
        }
        text(R.id.tv_currentWind, getString(R.string.sdk_forecast_wind, wind));
        text(R.id.tv_currentDewPoint, getString(R.string.sdk_forecast_dew_point, temperature(condition.dewPoint)));
    }

    private void bindAlerts() {
        if (view == null || model == null) {
            return;
        }
        List<Alert> alerts = model.getAlerts();
        if (alerts == null || alerts.isEmpty()) {
            text(R.id.tv_alerts, getString(R.string.sdk_forecast_no_alerts));
            return;
        }
        // A plural string counts the alerts, then each alert adds a line with its headline, or its
        // event when the headline is null.
        StringBuilder lines = new StringBuilder(getResources().getQuantityString(
                R.plurals.sdk_forecast_alert_count, alerts.size(), alerts.size()));
        for (Alert alert : alerts) {
            lines.append('\n').append(alert.headline != null ? alert.headline : alert.event);
        }
        text(R.id.tv_alerts, lines.toString());
    }

    private void bindHourly() {
        if (view == null || model == null) {
            return;
        }
        LinearLayout list = view.findViewById(R.id.ll_hourly);
        // Cleared first because every hourly update rebuilds all rows.
        list.removeAllViews();
        // One formatter per pass; it reads the model's time zone, so it is made only after the
        // null checks.
        SimpleDateFormat hourFormat = dateFormat("h a");
        for (HourlyForecast hour : model.getHourlyForecasts()) {
            View row = getLayoutInflater().inflate(R.layout.item_bsforecast_hour, list, false);
            ((TextView) row.findViewById(R.id.tv_hourTime)).setText(date(hourFormat, hour.validBegin));
            icon((ImageView) row.findViewById(R.id.iv_hourIcon), hour.weatherCodeValue, !hour.daylight);
            ((TextView) row.findViewById(R.id.tv_hourTemp)).setText(temperature(hour.temperature));
            list.addView(row);
        }
    }

    private void bindDaily() {
        if (view == null || model == null) {
            return;
        }
        LinearLayout list = view.findViewById(R.id.ll_daily);
        list.removeAllViews();
        SimpleDateFormat dayFormat = dateFormat("EEE");
        for (DailyForecast day : model.getDailyForecasts()) {
            // A day with only a night part still shows, using that part for name, icon and
            // precipitation; a day with neither part is skipped.
            DailyForecast.Forecast part = day.daytimeForecast != null ? day.daytimeForecast : day.nighttimeForecast;
            if (part == null) {
                continue;
            }
            View row = getLayoutInflater().inflate(R.layout.item_bsforecast_day, list, false);
            ((TextView) row.findViewById(R.id.tv_dayName)).setText(date(dayFormat, part.validBegin));
            // Always the day icon, even when the part is the night one.
            icon((ImageView) row.findViewById(R.id.iv_dayIcon), part.weatherCodeValue, false);
            // High comes from the day part and low from the night part; a missing part shows the
            // missing marker on its side, e.g. "– / 55°F".
            String high = day.daytimeForecast != null ? temperature(day.daytimeForecast.temperature) : getString(R.string.sdk_forecast_missing);
            String low = day.nighttimeForecast != null ? temperature(day.nighttimeForecast.temperature) : getString(R.string.sdk_forecast_missing);
            ((TextView) row.findViewById(R.id.tv_dayHighLow)).setText(high + " / " + low);
            ((TextView) row.findViewById(R.id.tv_dayPrecip)).setText(part.precipitationProbability != null
                    ? part.precipitationProbability.getDescription() : getString(R.string.sdk_forecast_missing));
            list.addView(row);
        }
    }

    /**
     * The ad network is not part of this build: the slot shows a box named after the first unit.
     */
    private void bindAd() {
        if (view == null) {
            return;
        }
        TextView box = view.findViewById(R.id.tv_adUnit);
        // The slot hides when the host gave no units; only the first unit is ever named.
        if (adUnits == null || adUnits.isEmpty()) {
            box.setVisibility(View.GONE);
            return;
        }
        box.setVisibility(View.VISIBLE);
        box.setText(getString(R.string.sdk_forecast_ad, adUnits.get(0).getAdNetworkKey()));
    }

    // ---HELPERS---

    private void text(int id, @Nullable String value) {
        TextView textView = view.findViewById(id);
        textView.setText(value);
        // A null value hides the view, so callers pass null to drop a line entirely.
        textView.setVisibility(value == null ? View.GONE : View.VISIBLE);
    }

    private static void icon(ImageView imageView, @Nullable String weatherCode, boolean night) {
        int id = ImageUtil.getSybeMexIcon(weatherCode, night);
        // ImageUtil returns -1 for no icon, and the image is then cleared rather than left showing
        // an earlier weather code.
        if (id == -1) {
            imageView.setImageDrawable(null);
        } else {
            imageView.setImageResource(id);
        }
    }

    /**
     * A whole number in the temperature units the SDK is set to, such as "71°F".
     */
    private String temperature(@Nullable DataValue value) {
        if (value == null) {
            return getString(R.string.sdk_forecast_missing);
        }
        Units units = BaronForecast.getInstance().getTemperatureUnits();
        return Math.round(value.getValue(units, units)) + units.symbol;
    }

    /**
     * A whole number in km/h or mph, as the SDK's units are metric or imperial.
     */
    private String speed(@Nullable DataValue value) {
        if (value == null) {
            return getString(R.string.sdk_forecast_missing);
        }
        // Speed follows the metric or imperial choice directly rather than a separate speed
        // setting.
        Units units = BaronForecast.getInstance().getUnits() == BaronForecast.BSForecastUnits.Metric
                ? Units.KilometerPerHour : Units.MilePerHour;
        return Math.round(value.getValue(units, units)) + units.symbol;
    }

    /**
     * Dates are shown in the location's time zone.
     */
    private SimpleDateFormat dateFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // Requires model; only called from binds that have checked it.
        format.setTimeZone(model.getTimezone());
        return format;
    }

    private String date(SimpleDateFormat format, @Nullable Date date) {
        return date == null ? getString(R.string.sdk_forecast_missing) : format.format(date);
    }
}
