/*
 * Re-renders its view holder whenever the forecast SDK reports a unit change, so temperatures
 * redraw in the chosen units.
 */
package com.bradanor.mobilemet.modules.home.views;

import com.sybemex.forecastsdk.controllers.BaronForecastListener;

class UnitsListener implements BaronForecastListener {

    final WeatherConditionViewHolder holder;

    UnitsListener(WeatherConditionViewHolder holder) {
        this.holder = holder;
    }

    //// BaronForecastListener implementation ////

    @Override
    public void unitsUpdated() {
        this.holder.update();
    }


}
