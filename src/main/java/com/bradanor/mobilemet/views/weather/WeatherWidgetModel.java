/*
 * Builds and updates the RemoteViews for one weather widget, on top of the WidgetModel base that
 * supplies location, remoteViews, widgetID and isCurrentLocation. A new model shows placeholders
 * when it has no location. updateWeather checks the location, location access and coordinates,
 * then requests daily, hourly and current data in one call, handing a WeatherRefreshHandler this
 * model, the context and the caller's handler. updateWeatherView fills the current slot, three
 * hourly slots and three daily slots from the location's data, then hides the spinner and pushes
 * the views. showError swaps the weather layout for an error message and pushes it right away.
 */
package com.bradanor.mobilemet.views.weather;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Models.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.controllers.ApplicationContextManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.utils.ImageUtil;
import com.sybemex.forecastsdk.utils.Logger;
import com.wsil.android.weather.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WeatherWidgetModel extends WidgetModel
{

    /** The handler WeatherWidget gives setupForLocation when a location is added or updated. */
    public interface addOrUpdateLocationHandler extends CompletionHandler {}

    /**
     * Set to true just before the data request; while it is true, updateWeather neither starts a
     * request nor calls updateHandler.
     */
    boolean refreshing = false;


    /**
     * location is read after the superclass constructor returns, and updateIntents runs for every
     * new model, even when the caller calls it again afterwards.
     */
    WeatherWidgetModel(Context context, int widgetID)
    {
        super(context, widgetID);

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        if( this.location == null )
        {
            this.showPlaceholders();
        }

        updateIntents(context, appWidgetManager);
    }

    /**
     * Pushes the views immediately, so the error appears even though updateWeather then returns
     * with a failure.
     */
    final void showError(Context context, String message)
    {

        this.remoteViews.setViewVisibility(R.id.weatherLayout, View.INVISIBLE);
        this.remoteViews.setViewVisibility(R.id.error_text, View.VISIBLE);

        this.remoteViews.setTextViewText(R.id.placeName, "Error");
        this.remoteViews.setTextViewText(R.id.error_text, message);

        this.notifyWidgetOfUpdate(context);
    }

    /**
     * Does not push the views itself; they show only when a later call notifies the widget.
     * Temperature slots get dashes and date slots are emptied.
     */
    final void showPlaceholders()
    {
        this.remoteViews.setViewVisibility(R.id.current_weatherIcon, View.INVISIBLE);
        this.remoteViews.setTextViewText(R.id.current_tempText, "---");

        this.remoteViews.setViewVisibility(R.id.dayOne_weatherIcon, View.INVISIBLE);
        this.remoteViews.setViewVisibility(R.id.dayTwo_weatherIcon, View.INVISIBLE);
        this.remoteViews.setViewVisibility(R.id.dayThree_weatherIcon, View.INVISIBLE);

        this.remoteViews.setTextViewText(R.id.dayOne_dateText, "");
        this.remoteViews.setTextViewText(R.id.dayTwo_dateText, "");
        this.remoteViews.setTextViewText(R.id.dayThree_dateText, "");

        this.remoteViews.setTextViewText(R.id.dayOne_tempText, "--");
        this.remoteViews.setTextViewText(R.id.dayTwo_tempText, "--");
        this.remoteViews.setTextViewText(R.id.dayThree_tempText, "--");

        this.remoteViews.setViewVisibility(R.id.hourOne_weatherIcon, View.INVISIBLE);
        this.remoteViews.setViewVisibility(R.id.hourTwo_weatherIcon, View.INVISIBLE);
        this.remoteViews.setViewVisibility(R.id.hourThree_weatherIcon, View.INVISIBLE);

        this.remoteViews.setTextViewText(R.id.hourOne_dateText, "");
        this.remoteViews.setTextViewText(R.id.hourTwo_dateText, "");
        this.remoteViews.setTextViewText(R.id.hourThree_dateText, "");

        this.remoteViews.setTextViewText(R.id.hourOne_tempText, "--");
        this.remoteViews.setTextViewText(R.id.hourTwo_tempText, "--");
        this.remoteViews.setTextViewText(R.id.hourThree_tempText, "--");

    }

    private void updatePlaceName()
    {
        String placeNameTemplate = "%s";

        // With the "%s" template this is just the name; a null name would be formatted as the text
        // "null".
        String placeName = String.format(Locale.US, placeNameTemplate, this.location.getActualName());
        this.remoteViews.setTextViewText(R.id.placeName, placeName);
    }

    @Override
    public void updateWeather(final Context context, final CompletionHandler updateHandler)
    {

        // Every early return calls onFailure, so WeatherWidget's queue still moves to the next
        // widget.
        if( this.location == null )
        {
            Logger.eLog("BaronWx:Widget", "WidgetID "+ widgetID + " Not updating widget due to null location", context);
            updateHandler.onFailure(new IllegalStateException("The widget has no location"));
            return;
        }

        // The error is shown only for a current-location widget when both hasGPS() and
        // checkLocationAccess() are false; location updates are still requested before returning.
        if( this.isCurrentLocation && !GPSManager.getInstance().hasGPS() && !GPSManager.getInstance().checkLocationAccess() )
        {
            GPSManager.getInstance().startRequestedLocationUpdates(true);

            this.showError(context, "This widget's location is your current location but location permissions for this app are disabled or location services are disabled. Please fix to display correct weather data.");

            Logger.eLog("BaronWx:Widget", "Weather to display error for no GPS", context);

            updateHandler.onFailure(new IllegalStateException("No location access"));
            return;
        }

        // With access granted but no hasGPS(), updates are requested and the refresh goes on with
        // the stored coordinates.
        if( this.isCurrentLocation && !GPSManager.getInstance().hasGPS() && GPSManager.getInstance().checkLocationAccess() )
        {
            GPSManager.getInstance().startRequestedLocationUpdates(true);
        }

        // Runs before the coordinate check, so the check sees any change it makes.
        this.updateLocationIfDevice();

        // Invalid coordinates fail the handler without a request.
        if( !this.location.hasValidCoordinates() )
        {
            Logger.eLog("BaronWx:Widget", "WidgetID "+ widgetID + " Not updating widget due to 0,0 coords", context);
            updateHandler.onFailure(new IllegalStateException("The widget's location is not known yet"));
            return;
        }

        if( !this.refreshing )
        {
            Logger.eLog("BaronWx:Widget", "Updating weather from API, Location is " + (this.location == null ? "null" : "not null") + " with coordinates ("+this.location.getLatitude() + "," + this.location.getLongitude() + ")" + ", and isCurrentLocation: " + (this.isCurrentLocation ? "true" : "false"), context);

            if( this.isCurrentLocation )
            {
                Logger.eLog("BaronWx:Widget", "Geocoding Name...", context);
                // updatePlaceName reads the name right after geocodeName returns, and the views
                // are pushed before the weather request starts.
                this.location.geocodeName(true, context);

                this.updatePlaceName();
                this.notifyWidgetOfUpdate(context);

            }

            // Set before the request is issued, so a second call on this model skips the request.
            this.refreshing = true;

            Logger.eLog("BaronWx:Widget", "Starting data refresh for widget " + widgetID + "...", context);

            // All three data types are fetched in one request.
            List<BSWeatherLocationModel.BSWeatherType> requestedTypes = new ArrayList<>();
            requestedTypes.add(BSWeatherLocationModel.BSWeatherType.DAILY_FORECAST);
            requestedTypes.add(BSWeatherLocationModel.BSWeatherType.HOURLY_FORECAST);
            requestedTypes.add(BSWeatherLocationModel.BSWeatherType.CURRENT_CONDITIONS);

            // Completion is reported through WeatherRefreshHandler, which also receives the
            // caller's handler.
            this.location.refreshWeatherData(requestedTypes, true, new WeatherRefreshHandler(this, context, updateHandler));
        }
    }

    public void updateWeatherView(Context context)
    {
        // Undoes what showError did, showing the weather layout again and clearing the message.
        this.remoteViews.setViewVisibility(R.id.weatherLayout, View.VISIBLE);
        this.remoteViews.setViewVisibility(R.id.error_text, View.INVISIBLE);
        this.remoteViews.setTextViewText(R.id.error_text, "");

        // This first push shows the restored layout; the push at the end sends the filled-in data.
        this.notifyWidgetOfUpdate(context);

        this.updatePlaceName();

        Condition condition = this.location.getCondition();

        // Without a condition only the current slot gets placeholders; hourly and daily slots are
        // still filled.
        if( condition == null )
        {
            Logger.eLog("BaronWx:Widget", "Widget didnt find metar data", ApplicationContextManager.getInstance().getAppContext());

            this.remoteViews.setTextViewText(R.id.current_tempText, "---");
            this.remoteViews.setViewVisibility(R.id.current_weatherIcon, View.INVISIBLE);
        }
        else
        {
            Units currentUnits = BaronForecast.getInstance().getTemperatureUnits();

            this.remoteViews.setViewVisibility(R.id.current_weatherIcon, View.VISIBLE);
            this.remoteViews.setViewVisibility(R.id.current_tempText, View.VISIBLE);

            DataValue temperature = condition.temperature;
            if (temperature != null)
            {
                double lastTemp = temperature.getValue(currentUnits, currentUnits);
                String tempText = String.valueOf(Math.round(lastTemp)) + "\u00BA";
                this.remoteViews.setTextViewText(R.id.current_tempText, tempText);
            }
            else
            {
                this.remoteViews.setTextViewText(R.id.current_tempText, "---");
            }

            try
            {
                // highlight is true when the condition is not in daylight and is passed to the
                // icon lookup.
                boolean highlight = !condition.daylight;

                int resourceID = ImageUtil.getSybeMexIcon(condition.weatherCodeValue, highlight);

                // A lookup result of -1 hides the icon.
                if (resourceID != -1)
                {
                    this.remoteViews.setImageViewResource(R.id.current_weatherIcon, resourceID);
                    this.remoteViews.setViewVisibility(R.id.current_weatherIcon, View.VISIBLE);
                }
                else
                {
                    this.remoteViews.setViewVisibility(R.id.current_weatherIcon, View.INVISIBLE);
                }

                this.remoteViews.setImageViewResource(R.id.current_weatherIcon, resourceID);

            }
            catch (Exception e )
            {
                // Any exception from the icon lookup hides the icon.
                this.remoteViews.setViewVisibility(R.id.current_weatherIcon, View.INVISIBLE);
            }
        }

            List<HourlyForecast> hourlyForecasts = this.location.getHourlyForecasts();

            // With fewer than three hourly entries the hourly slots keep their previous contents.
            if (hourlyForecasts.size() >= 3)
            {

                HourlyForecast desiredHourlyForecast = hourlyForecasts.get(0);
                this.updateHourlyView(0, desiredHourlyForecast);

                desiredHourlyForecast = hourlyForecasts.get(1);
                this.updateHourlyView(1, desiredHourlyForecast);

                desiredHourlyForecast = hourlyForecasts.get(2);
                this.updateHourlyView(2, desiredHourlyForecast);

            }

            List<DailyForecast> dailyForecasts = this.location.getDailyForecasts();

            // With fewer than four daily entries the daily slots keep their previous contents.
            if( dailyForecasts.size() >= 4 )
            {
                DailyForecast.Forecast todayForecast = dailyForecasts.get(0).daytimeForecast;
                // Uses the end of entry 0's daytime period; null when entry 0 has no daytime part.
                Date dailyForecastBegin = todayForecast != null ? todayForecast.validEnd : null;
                Date now = new Date();
                // Until the end of entry 0's daytime period, the slots show entries 0 to 2; after
                // it, or when entry 0 has no daytime part, they show entries 1 to 3. For example,
                // with a 6 PM end and 3 PM now, the slots show entries 0, 1 and 2.
                if( dailyForecastBegin != null && !now.after(dailyForecastBegin) )
                {
                    DailyForecast desiredDailyForecast = dailyForecasts.get(0);
                    this.updateDailyView(0, desiredDailyForecast);

                    desiredDailyForecast = dailyForecasts.get(1);
                    this.updateDailyView(1, desiredDailyForecast);

                    desiredDailyForecast = dailyForecasts.get(2);
                    this.updateDailyView(2, desiredDailyForecast);
                }
                else
                {
                    DailyForecast desiredDailyForecast = dailyForecasts.get(1);
                    this.updateDailyView(0, desiredDailyForecast);

                    desiredDailyForecast = dailyForecasts.get(2);
                    this.updateDailyView(1, desiredDailyForecast);

                    desiredDailyForecast = dailyForecasts.get(3);
                    this.updateDailyView(2, desiredDailyForecast);
                }
            }

            // Hides the spinner and pushes the finished views.
            this.remoteViews.setViewVisibility(R.id.progress_spinner, View.INVISIBLE);
            this.notifyWidgetOfUpdate(context);

    }

    /**
     * Slot index 0 and 1 pick the first and second hourly slots, and any other value picks the
     * third; temperature, time label and icon are each set for that slot.
     */
    private void updateHourlyView(int dayNumber, HourlyForecast hourlyForecast)
    {
        int resourceID;

        if( dayNumber == 0 )
        {
            resourceID = R.id.hourOne_tempText;
        }
        else if( dayNumber == 1 )
        {
            resourceID = R.id.hourTwo_tempText;
        }
        else
        {
            resourceID = R.id.hourThree_tempText;
        }

        Units currentUnits = BaronForecast.getInstance().getTemperatureUnits();

        DataValue temperature = hourlyForecast.temperature;
        if (temperature != null)
        {
            double lastTemp = temperature.getValue(currentUnits, currentUnits);
            String tempText = String.valueOf(Math.round(lastTemp)) + "\u00BA";
            this.remoteViews.setTextViewText(resourceID, tempText);
        }
        else
        {
            this.remoteViews.setTextViewText(resourceID, "---");
        }

        if( dayNumber == 0 )
        {
            resourceID = R.id.hourOne_dateText;
        }
        else if( dayNumber == 1 )
        {
            resourceID = R.id.hourTwo_dateText;
        }
        else
        {
            resourceID = R.id.hourThree_dateText;
        }

        Date date = hourlyForecast.validBegin;
        if( date != null )
        {
            // Hour with AM/PM marker, e.g. "3 PM", in the location's time zone; the marker text
            // follows the default locale.
            DateFormat df = new SimpleDateFormat("h a");
            df.setTimeZone(this.location.getTimezone());
            this.remoteViews.setTextViewText(resourceID, df.format(date));
        }
        else
        {
            this.remoteViews.setTextViewText(resourceID, "---");
        }


        if( dayNumber == 0 )
        {
            resourceID = R.id.hourOne_weatherIcon;
        }
        else if( dayNumber == 1 )
        {
            resourceID = R.id.hourTwo_weatherIcon;
        }
        else
        {
            resourceID = R.id.hourThree_weatherIcon;
        }

        try
        {

            String bswxCode = hourlyForecast.weatherCodeValue;
            // Same rule as the current slot: the night variant is requested when the hour is not
            // in daylight.
            boolean highlight = !hourlyForecast.daylight;

            int drawable = ImageUtil.getSybeMexIcon(bswxCode, highlight);
            if (drawable != -1)
            {
                this.remoteViews.setImageViewResource(resourceID, drawable);
                this.remoteViews.setViewVisibility(resourceID, View.VISIBLE);
            }
            else
            {
                this.remoteViews.setViewVisibility(resourceID, View.INVISIBLE);
            }

            this.remoteViews.setImageViewResource(resourceID, drawable);
        }
        catch( Exception e )
        {
            this.remoteViews.setViewVisibility(resourceID, View.INVISIBLE);
        }
    }

    /**
     * Writes "high | low" to the slot, e.g. 78.4 and 61.6 give "78º | 62º"; a missing daytime part
     * gives "-- | 62º", and a missing nighttime part gives "78º | --".
     */
    private void updateDailyView(int dayNumber, DailyForecast dailyForecast)
    {
        int resourceID;

        if( dayNumber == 0 )
        {
            resourceID = R.id.dayOne_tempText;
        }
        else if( dayNumber == 1 )
        {
            resourceID = R.id.dayTwo_tempText;
        }
        else
        {
            resourceID = R.id.dayThree_tempText;
        }

        Units currentUnits = BaronForecast.getInstance().getTemperatureUnits();

        String tempText = "";

        DailyForecast.Forecast highsForecast = dailyForecast.daytimeForecast;
        if( highsForecast != null )
        {
            double hi = highsForecast.temperature.getValue(currentUnits, currentUnits);
            tempText += String.valueOf(Math.round(hi)) + "\u00BA | ";
        }
        else
        {
            tempText = "-- | ";
        }

        DailyForecast.Forecast lowsForecast = dailyForecast.nighttimeForecast;
        if (lowsForecast != null)
        {
            double lo = lowsForecast.temperature.getValue(currentUnits, currentUnits);
            tempText += String.valueOf(Math.round(lo)) + "\u00BA";
        }
        else
        {
            tempText += "--";
        }

        this.remoteViews.setTextViewText(resourceID, tempText);

        if( dayNumber == 0 )
        {
            resourceID = R.id.dayOne_dateText;
        }
        else if( dayNumber == 1 )
        {
            resourceID = R.id.dayTwo_dateText;
        }
        else
        {
            resourceID = R.id.dayThree_dateText;
        }

        // The weekday label comes from the daytime part's start, so an entry without a daytime
        // part shows "---".
        Date date = highsForecast != null ? highsForecast.validBegin : null;

        if( date != null )
        {
            // Abbreviated weekday in the default locale, upper-cased, e.g. "MON", in the
            // location's time zone.
            DateFormat df = new SimpleDateFormat("EEE");
            df.setTimeZone(this.location.getTimezone());
            this.remoteViews.setTextViewText(resourceID, df.format(date).toUpperCase());
        }
        else
        {
            this.remoteViews.setTextViewText(resourceID, "---");
        }

        if( dayNumber == 0 )
        {
            resourceID = R.id.dayOne_weatherIcon;
        }
        else if( dayNumber == 1 )
        {
            resourceID = R.id.dayTwo_weatherIcon;
        }
        else
        {
            resourceID = R.id.dayThree_weatherIcon;
        }

        try
        {

            // A missing daytime part throws here, and the catch below hides the icon; daily icons
            // always request the daytime variant.
            String decimalCode = dailyForecast.daytimeForecast.weatherCodeValue;

            int drawable = ImageUtil.getSybeMexIcon(decimalCode, false);

            if (drawable != -1)
            {
                this.remoteViews.setImageViewResource(resourceID, drawable);
                this.remoteViews.setViewVisibility(resourceID, View.VISIBLE);
            }
            else
            {
                this.remoteViews.setViewVisibility(resourceID, View.INVISIBLE);
            }

            this.remoteViews.setImageViewResource(resourceID, drawable);
        }
        catch( Exception e )
        {
            this.remoteViews.setViewVisibility(resourceID, View.INVISIBLE);
        }
    }

}
