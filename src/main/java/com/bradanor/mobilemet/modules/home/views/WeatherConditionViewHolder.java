/*
 * Binds one location to a tablet weather tile in a RecyclerView, showing current conditions,
 * background, alert icon, name and a three-day outlook. The constructor inflates the tile, caches
 * its child views in ViewCache, registers a UnitsListener and shows "---" placeholders. onBindData
 * stores the location, registers a WeatherModelListener on it and calls update(), which reads
 * this.location afresh and redraws every view. The two listeners call update() again when weather
 * data or units change, and viewDetached removes them. Tapping a bound tile selects its location
 * and switches to the forecast tab.
 */
package com.bradanor.mobilemet.modules.home.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.BaronForecastListener;
import com.sybemex.forecastsdk.models.BSCoreLocationModel;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;
import com.sybemex.forecastsdk.utils.ImageUtil;
import com.wsil.android.weather.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WeatherConditionViewHolder extends RecyclerView.ViewHolder {

    /**
     * Null until onBindData, which also installs the click listener that reads it, so a tap always
     * finds it set.
     */
    private SybeMexApplication application;

    //// Default Constructor ////

    public WeatherConditionViewHolder(ViewGroup parent, Activity rootActivity){

        // attachToRoot is false because RecyclerView attaches item views itself; the parent is
        // passed only so the root's layout params are resolved.
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.tablet_weather_tile, parent, false));

        // Until a bind, update() sees a null location and keeps placeholders.
        location = null;
        context = parent.getContext();

        views = new ViewCache();
        views.backgroundImage = (ImageView)itemView.findViewById(R.id.forecast_location_background);

        views.nickNameView = (TextView)itemView.findViewById(R.id.placeNickName);

        views.alertIcon = (ImageView)itemView.findViewById(R.id.alert_icon);
        views.alertIcon.setVisibility(View.INVISIBLE);

        views.currentConditionsIcon = (ImageView)itemView.findViewById(R.id.currentConditionsIcon);
        views.currentTempView = (TextView)itemView.findViewById(R.id.currentTempTextView);
        views.currentConditionsText = (TextView)itemView.findViewById(R.id.currentConditionsTextView);

        // The low views are found on the whole tile, not inside a day layout; day three has none,
        // which is why update passes null for it.
        views.dayOneLowView = (TextView)itemView.findViewById(R.id.dayOneLowTextView);
        views.dayTwoLowView = (TextView)itemView.findViewById(R.id.dayTwoLowTextView);

        // All three day sections reuse the same child ids, so each lookup is scoped to its own day
        // layout; searching itemView instead would return the first match for every day.
        View dayOneLayout = itemView.findViewById(R.id.dayOneLayout);
        views.dayOneIcon = (ImageView)dayOneLayout.findViewById(R.id.dailyIcon);
        views.dayOneWeekdayView = (TextView)dayOneLayout.findViewById(R.id.dailyWeekdayTextView);
        views.dayOneTempView = (TextView)dayOneLayout.findViewById(R.id.dailyTempTextView);
        views.dayOnePrecipView = (TextView)dayOneLayout.findViewById(R.id.dailyPrecipTextView);

        View dayTwoLayout = itemView.findViewById(R.id.dayTwoLayout);
        views.dayTwoIcon = (ImageView)dayTwoLayout.findViewById(R.id.dailyIcon);
        views.dayTwoWeekdayView = (TextView)dayTwoLayout.findViewById(R.id.dailyWeekdayTextView);
        views.dayTwoTempView = (TextView)dayTwoLayout.findViewById(R.id.dailyTempTextView);
        views.dayTwoPrecipView = (TextView)dayTwoLayout.findViewById(R.id.dailyPrecipTextView);

        View dayThreeLayout = itemView.findViewById(R.id.dayThreeLayout);
        views.dayThreeIcon = (ImageView)dayThreeLayout.findViewById(R.id.dailyIcon);
        views.dayThreeWeekdayView = (TextView)dayThreeLayout.findViewById(R.id.dailyWeekdayTextView);
        views.dayThreeTempView = (TextView)dayThreeLayout.findViewById(R.id.dailyTempTextView);
        views.dayThreePrecipView = (TextView)dayThreeLayout.findViewById(R.id.dailyPrecipTextView);

        BaronForecast baronForecast = BaronForecast.getInstance();
        // Kept in a field so viewDetached removes the very instance that was added.
        if(forecastListener == null){
            forecastListener = new UnitsListener(this);
        }
        baronForecast.addUpdateListener(forecastListener);

        // Start with placeholder values

        views.nickNameView.setText("---");

        views.alertIcon.setVisibility(View.INVISIBLE);

        views.currentConditionsIcon.setVisibility(View.INVISIBLE);

        views.currentTempView.setText("---");
        views.currentConditionsText.setText("---");

        views.dayOneLowView.setText("---");
        views.dayTwoLowView.setText("---");

        views.dayOneIcon.setVisibility(View.INVISIBLE);
        views.dayOneWeekdayView.setText("---");
        views.dayOneTempView.setText("---");
        views.dayOnePrecipView.setText("---");

        views.dayTwoIcon.setVisibility(View.INVISIBLE);
        views.dayTwoWeekdayView.setText("---");
        views.dayTwoTempView.setText("---");
        views.dayTwoPrecipView.setText("---");

        views.dayThreeIcon.setVisibility(View.INVISIBLE);
        views.dayThreeWeekdayView.setText("---");
        views.dayThreeTempView.setText("---");
        views.dayThreePrecipView.setText("---");

    }

    /**
     * Packs the index under the "index" key; args(2) gives a Bundle whose getInt("index") is 2.
     */
    public static Bundle args(int anIndex) {
        Bundle params = new Bundle();
        params.putInt("index", anIndex);
        return params;
    }

    /**
     * Selects the bound location, if any, before switching tabs so the forecast tab opens on it.
     * Needs the application set by onBindData.
     */
    private void navigateToForecast(){
        if (location != null)
            BSActiveLocationManager.getInstance().setSelectedLocation(location.getUuid());
        this.application.tabController.requestTab(TabController.TabType.STD_FORECAST);
    }

    //// Class Members ////

    ViewCache views = null;

    private int index = 0;

    /**
     * Re-renders every view from the bound location. Runs on bind, on weather updates and on unit
     * changes. A null location shows the placeholders.
     */
    final void update() {

        // The field is assigned here without a cast, so BSLocationModel is a
        // BSWeatherLocationModel, which supplies the condition, alerts and daily forecasts read
        // below.
        BSWeatherLocationModel locationModel = this.location;

        if(this.views != null){

            // A null location yields no conditions and takes the placeholder branch, so inside the
            // branch this.location is non-null for the alert check.
            Condition currentConditions = locationModel != null ? locationModel.getCondition() : null;
            //get our current conditions
            if(currentConditions != null){

                // The second argument is true when it is not daylight; the daily icons in
                // bindDailyForecast always pass false.
                int weatherCodeImageID = ImageUtil.getSybeMexIcon(
                        currentConditions.weatherCodeValue,
                        !currentConditions.daylight);
                Util.setIconImage(this.views.currentConditionsIcon, weatherCodeImageID);
                this.views.currentConditionsIcon.setVisibility(View.VISIBLE);

                // When no background name is found, nothing is posted and the previous background
                // stays. Otherwise BackgroundImageTask is queued on the main Looper with this
                // holder and the name, and it runs after update() returns.
                String resName = ImageUtil.getBackgroundURLForCondition(currentConditions.weatherCodeValue, currentConditions.daylight, context);
                if(resName != null) {
                    new Handler(Looper.getMainLooper()).post(new BackgroundImageTask(this, resName));
                }

                // A reused holder hides the icon of the location it showed before.
                if(this.location.getAlerts().size() > 0) {
                    this.views.alertIcon.setVisibility(View.VISIBLE);
                }
                else {
                    this.views.alertIcon.setVisibility(View.INVISIBLE);
                }

                this.views.currentTempView.setText(formatTemperature(currentConditions.temperature));

                // Text is shown only when a weather code exists; a condition without a code shows
                // "---".
                if(currentConditions.weatherCodeValue != null){
                    this.views.currentConditionsText.setText(currentConditions.weatherCodeText);
                }
                else {
                    this.views.currentConditionsText.setText("---");
                }
            }
            else{//No current conditions available

                // Holders are reused, so every current-condition field is reset here; otherwise
                // the previous location's values would stay on screen.
                this.views.currentConditionsIcon.setVisibility(View.INVISIBLE);
                this.views.alertIcon.setVisibility(View.INVISIBLE);
                this.views.currentTempView.setText("---");
                this.views.currentConditionsText.setText("---");
            }

        }
        
        locationModel = this.location;
        
        if (this.views != null) {

            // A null location gives an empty list and so takes the fewer-than-three branch.
            List<DailyForecast> list = locationModel != null ? locationModel.getDailyForecasts() : new ArrayList<DailyForecast>();
            int size = list.size();

            // With fewer than three daily forecasts, all three day slots show no day, so a reused
            // holder shows none of the location it showed before.
            if (size >= 3) {
                // Update day one forecast
                DailyForecast forecast = list.get(0);
                // Only the first three entries are shown; later days are ignored. Days one and two
                // fill their low views from the night forecast.
                this.bindDailyForecast(
                        forecast,
                        this.views.dayOneWeekdayView,
                        this.views.dayOneIcon,
                        this.views.dayOneLowView,
                        this.views.dayOneTempView,
                        this.views.dayOnePrecipView);

                // Update day two forecast
                forecast = list.get(1);
                this.bindDailyForecast(
                        forecast,
                        this.views.dayTwoWeekdayView,
                        this.views.dayTwoIcon,
                        this.views.dayTwoLowView,
                        this.views.dayTwoTempView,
                        this.views.dayTwoPrecipView);

                forecast = list.get(2);
                this.bindDailyForecast(
                        forecast,
                        this.views.dayThreeWeekdayView,
                        this.views.dayThreeIcon,
                        null,
                        this.views.dayThreeTempView,
                        this.views.dayThreePrecipView);
            }
            else {
                DailyForecast none = new DailyForecast();
                this.bindDailyForecast(none, this.views.dayOneWeekdayView, this.views.dayOneIcon,
                        this.views.dayOneLowView, this.views.dayOneTempView, this.views.dayOnePrecipView);
                this.bindDailyForecast(none, this.views.dayTwoWeekdayView, this.views.dayTwoIcon,
                        this.views.dayTwoLowView, this.views.dayTwoTempView, this.views.dayTwoPrecipView);
                this.bindDailyForecast(none, this.views.dayThreeWeekdayView, this.views.dayThreeIcon,
                        null, this.views.dayThreeTempView, this.views.dayThreePrecipView);
            }

        }

        if(this.views != null){
            //get and add zone name to view
            BSCoreLocationModel coreLocation = this.location;

            // GONE rather than INVISIBLE, so a tile without a location gives up the name's space;
            // the constructor's "---" shows only until the first update.
            if(coreLocation == null) {
                if(this.views.nickNameView != null){
                    this.views.nickNameView.setVisibility(View.GONE);
                }
            }
            else {
                if (this.views.nickNameView != null) {

                    // Device locations show their actual name; saved locations show the user's
                    // nickname.
                    if (coreLocation instanceof BSDeviceLocationModel) {
                        this.views.nickNameView.setText(coreLocation.getActualName());
                    } else {
                        this.views.nickNameView.setText(coreLocation.getNickName());
                    }
                    this.views.nickNameView.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Work is done here rather than in the constructor because RecyclerView reuses one holder for
     * different locations. update() runs inside the non-null branch and again at the end, so a
     * null location still clears the tile to placeholders.
     */
    public void onBindData(BSLocationModel baronLocation){

        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToForecast();
            }
        });

        this.application = SybeMexApplication.getInstance();

        this.index = 0;

        Integer.toString(index);

        if(this.context != null){
            this.context.getSharedPreferences("WeatherTileConfiguration", Context.MODE_PRIVATE);
        }

        // Must be stored before update() runs, since update reads only this.location.
        this.location = baronLocation;

        if(baronLocation != null) {

            // Created once and reused across binds, so the same instance is added here and removed
            // in viewDetached.
            if (this.locationListener == null) {
                this.locationListener = new WeatherModelListener(this);
            }

            baronLocation.addWeatherListener(this.locationListener);
            BaronForecast.getInstance().addUpdateListener(this.forecastListener);

            this.update();

        }

        Util.logPageView(this.context, this);
        this.update();
    }

    /**
     * Stops the updates that onBindData started.
     */
    public void viewDetached(){
        // Works on the location bound at the time of the call, so it has to run before the holder
        // is rebound; afterwards the old model would keep the listener.
        if (this.location != null)
            this.location.removeWeatherListener(this.locationListener);
        BaronForecast.getInstance().removeUpdateListener(this.forecastListener);
    }

    public void viewRecycled(){
    }
    //// Private Implementation ////
    //Local Helpers
    private String formatTemperature(DataValue temperatureValue) {
        // Returns "---" for a null value. Otherwise it converts to the user's temperature units
        // and rounds, so 21.6 prints as "22º", and Math.round sends -2.5 to -2 because halves
        // round up.
        String str = "---";

        if(temperatureValue != null) {

            Units unit = BaronForecast.getInstance().getTemperatureUnits();

            long value = Math.round(
                    temperatureValue.getValue(
                            unit,
                            unit));

            str = String.format("%s\u00BA", value);
        }

        return str;
    }

    private void bindDailyForecast(DailyForecast arg,
                                   TextView weekdayView,
                                   ImageView iconView,
                                   TextView lowView,
                                   TextView highView,
                                   TextView precipView) {

        // Weekday view
        DailyForecast.Forecast dayForecast = arg.daytimeForecast;
        // A missing daytime forecast or start time shows "---". The weekday is taken in the
        // location's own time zone, so it needs a bound location whenever a start time is present.
        Date validBegin = dayForecast != null ? dayForecast.validBegin : null;

        if (validBegin != null) {

            // "EEE" gives the abbreviated weekday in the current locale, such as "Mon" in English.
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "EEE", Util.getCurrentLocale(this.context));

            formatter.setTimeZone(this.location.getTimezone());
            weekdayView.setText(formatter.format(validBegin));
        }
        else {
            weekdayView.setText("---");
        }

        // Icon view
        if (dayForecast != null) {
            int weatherCodeImageID = ImageUtil.getSybeMexIcon(dayForecast.weatherCodeValue, false);
            Util.setIconImage(iconView, weatherCodeImageID);
            iconView.setVisibility(View.VISIBLE);
        }
        else {
            iconView.setVisibility(View.INVISIBLE);
        }

        // Low view -  we are only going to try and set if the view exists, otherwise we can ignore
        if(lowView != null) {
            // The low comes from the night forecast, while the high below comes from the daytime
            // one.
            DataValue temperature = null;
            DailyForecast.Forecast nighttimeForecast = arg.nighttimeForecast;
            if (nighttimeForecast != null) {
                temperature = nighttimeForecast.temperature;
            }

            lowView.setText(formatTemperature(temperature));
        }

        // Temperature view
        DataValue temperature = null;
        dayForecast = arg.daytimeForecast;
        if (dayForecast != null) {
            temperature = dayForecast.temperature;
        }
        highView.setText(formatTemperature(temperature));

        // Precipitation probability view
        DataValue dv = null;
        dayForecast = arg.daytimeForecast;
        if (dayForecast != null) {
            dv = dayForecast.precipitationProbability;
        }

        // A missing probability counts as 0. The value is rounded before the check, so 0.4 becomes
        // 0 and hides the view, while 34.5 becomes 35 and shows "35%".
        long displayPrecip = dv != null ? Math.round(dv.getSourceValue()) : 0;

        if (displayPrecip > 0) {
            precipView.setText(
                    String.format(
                            Util.getCurrentLocale(this.context), "%d%%", displayPrecip));
            precipView.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE keeps the view's space in the layout.
            precipView.setVisibility(View.INVISIBLE);
        }
    }

    //Helper View Cache Items
    class ViewCache {
        /**
         * Child views are found once in the constructor, so update() and bindDailyForecast avoid
         * repeated findViewById calls.
         */
        TextView nickNameView;

        ImageView alertIcon;

        ImageView currentConditionsIcon;
        TextView currentTempView;
        TextView currentConditionsText;

        TextView dayOneLowView;
        TextView dayOneWeekdayView;
        ImageView dayOneIcon;
        TextView dayOneTempView;
        TextView dayOnePrecipView;

        TextView dayTwoLowView;
        TextView dayTwoWeekdayView;
        ImageView dayTwoIcon;
        TextView dayTwoTempView;
        TextView dayTwoPrecipView;

        TextView dayThreeWeekdayView;
        ImageView dayThreeIcon;
        TextView dayThreeTempView;
        TextView dayThreePrecipView;

        ImageView backgroundImage;
    }

    //Main members
    BSLocationModel location;

    /**
     * The parent RecyclerView's context, used for locale, resource lookups and page-view logging.
     */
    Context context;

    private BSWeatherLocationModelListener locationListener;

    private BaronForecastListener forecastListener;
}
