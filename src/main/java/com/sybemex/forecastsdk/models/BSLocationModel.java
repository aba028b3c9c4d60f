/*
 * Sits between the alerts location model and the favorite and device locations, and adds no state
 * of its own. Every constructor forwards to the parent; the latitude/longitude forms build a
 * LatLng and pass the address as both street address and placeholder. Its one behavior,
 * generateEmailForecast, turns the parent's forecast data into a plain-text summary.
 */
package com.sybemex.forecastsdk.models;

import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecast;
import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * MODEL: Ancestor of all the locations:
 * <p>
 * BSLocationModel
 * +- BSFavoriteLocationModel
 * +- BSDeviceLocationModel
 */

public class BSLocationModel extends BSAlertsLocationModel {

    // Latitude/Longitude
    public BSLocationModel(double latitude, double longitude )
    {
        this( latitude, longitude, null, null );
    }

    public BSLocationModel(double Latitude, double Longitude, String nickname, String address )
    {
        this( new LatLng( Latitude, Longitude ), nickname, address, address );
    }

    public BSLocationModel(LatLng coordinate, String nickname, String streetAddress, String placeholder )
    {
        super( coordinate, nickname, streetAddress, placeholder );
    }

    public BSLocationModel(JsonObject json, JsonDeserializationContext context )
    {
        super(json, context );
    }

    public BSLocationModel( BSLocationModel_v1 leg )
    {
        super( leg );
    }

    public String generateEmailForecast()
    {
        String todaysForecast = "";
        // Prefer the first daily forecast
        DailyForecast.Forecast forecast = null;
        // Picks the first daily entry's daytime forecast, else its nighttime one. Today's forecast
        // is consulted only when the daily list is null or empty. So a first day with neither part
        // gives an empty string even if today's forecast exists.
        if ( super.getDailyForecasts() != null && super.getDailyForecasts().size() > 0) {
        	DailyForecast day = super.getDailyForecasts().get( 0 );
            if (day.daytimeForecast != null)
                forecast = day.daytimeForecast;
            else if (day.nighttimeForecast != null)
                forecast = day.nighttimeForecast;
        } else if ( super.getTodayForecast() != null && super.getTodayForecast().daytimeForecast != null) {
            // Fall back to today's forecast
            forecast = super.getTodayForecast().daytimeForecast;
        }

        // Still nothing? Send no forecast.
        if (forecast == null)
            return "";

        // The precipitation line is added only when this description is non-null.
        String precip = forecast.precipitationProbability.getDescription();

        todaysForecast += "Today's Forecast for " + getActualName() + " is: \n\n";

        // Uses the first non-null of description, text and weatherCodeText. If all three are null,
        // the result has only the heading and possibly the precipitation line.
        if ( forecast.description != null)
            todaysForecast += forecast.description + "\n";
        else if ( forecast.text != null)
            todaysForecast += forecast.text + "\n";
        else if ( forecast.weatherCodeText != null)
        {
            todaysForecast += forecast.weatherCodeText + "\n";
        }
        if ( precip != null )
            todaysForecast += "\nChance of precipitation: " + precip;

        return todaysForecast;
    }

}
