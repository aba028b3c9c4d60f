/*
 * Shows a storm vector's details in three text views inflated from a layout. The first holds a
 * title. The second lists the vector's measurements, one labelled line each, and lines with no
 * value are left out. The third shows a loading text until the loader returns the cities in the
 * vector's path. The loader is cancelled whenever a new vector is set or the view is detached.
 */
package com.bradanor.velocityweather.UI.StormVectors;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.PlacemarkArray;
import com.bradanor.velocityweather.Core.Models.StormVectors.StormVector;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A storm vector's details: its title, what is measured of it, and the cities in its path, which
 * it loads when the vector is set.
 */
public class StormVectorInfoLayout extends LinearLayout {
    /**
     * A 12-hour clock with AM or PM, such as 3:05 PM. The US locale fixes the AM and PM words.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm aa", Locale.US);
    /**
     * One loader for the view's whole life. Each setStormVector cancels what it was doing before.
     */
    private final StormVectorInfoLoader loader = new StormVectorInfoLoader();

    private final TextView titleView;
    private final TextView dataView;
    private final TextView citiesView;

    public StormVectorInfoLayout(Context context) {
        super(context);
        // Set before inflating, so the layout's children stack vertically.
        setOrientation(VERTICAL);

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached straight to this view, which is why the children are found on
        // this.
        inflater.inflate(R.layout.layout_storm_vector_info, this, true);

        titleView = findViewById(R.id.textview_title_stormvector);
        dataView = findViewById(R.id.textview_data_stormvector);
        citiesView = findViewById(R.id.textview_cities_stormvector);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Shows the vector's measurements and starts loading the cities in its fan.
     */
    public void setStormVector(@NonNull StormVector stormVector) {
        // Lines are added in this order, and a missing value leaves no gap.
        StringBuilder data = new StringBuilder();
        // The issued line appears only when the vector has an issue time.
        if (stormVector.issueTime != null) {
            appendLine(data, R.string.vw_stormvector_issued, dateFormat.format(stormVector.issueTime));
        }
        appendValue(data, R.string.vw_stormvector_speed, stormVector.speed, Units.KilometerPerHour, Units.MilePerHour);
        // Passing null units makes appendValue use the value's own description.
        appendValue(data, R.string.vw_stormvector_heading, stormVector.heading, null, null);
        appendValue(data, R.string.vw_stormvector_height, stormVector.height, Units.Kilometer, Units.Foot);
        appendValue(data, R.string.vw_stormvector_top, stormVector.top, Units.Kilometer, Units.Foot);
        appendValue(data, R.string.vw_stormvector_vil, stormVector.vil, null, null);
        appendValue(data, R.string.vw_stormvector_max_reflectivity, stormVector.maxReflectivity, null, null);
        appendValue(data, R.string.vw_stormvector_hail, stormVector.hail, null, null);
        appendValue(data, R.string.vw_stormvector_severe_hail, stormVector.severeHail, null, null);
        appendValue(data, R.string.vw_stormvector_hail_size, stormVector.hailSize, Units.Millimeter, Units.Inch);
        appendValue(data, R.string.vw_stormvector_shear, stormVector.shearRate, null, null);
        // BTI is shown only when above zero, with one decimal; for example, 2.35 is shown as 2.4.
        if (stormVector.bti > 0) {
            appendLine(data, R.string.vw_stormvector_bti, String.format(Locale.US, "%.1f", stormVector.bti));
        }
        dataView.setText(data);

        // Shown right away, so the cities of an earlier vector never stay on screen.
        citiesView.setText(R.string.vw_stormvector_cities_loading);
        // Cancels the earlier vector's city request so its answer cannot overwrite this one.
        loader.cancel();
        loader.requestCities(stormVector, new StormVectorInfoLoader.LoadCitiesCallback() {
            @Override
            public void onCitiesLoaded(@NonNull PlacemarkArray cities) {
                StringBuilder text = new StringBuilder();
                for (Placemark city : cities) {
                    // One city per line, with no newline before the first; an empty result leaves
                    // the view blank.
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(city.city);
                    // The state is added as "city, state" only when present.
                    if (city.state != null) {
                        text.append(", ").append(city.state);
                    }
                }
                citiesView.setText(text);
            }

            @Override
            public void onDataNotAvailable() {
                citiesView.setText(R.string.vw_stormvector_no_cities);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels any city request so its callback does not set text on a detached view.
        loader.cancel();
    }

    // region Private
    /** A line for the value, in the metric or imperial units the setting picks when they are given. */
    private void appendValue(StringBuilder data, @StringRes int label, @Nullable DataValue value,
                             @Nullable Units metric, @Nullable Units imperial) {
        // A missing value adds no line at all, not even its label.
        if (value == null) {
            return;
        }
        // When metric units are given, the imperial ones are passed with them.
        appendLine(data, label, metric != null ? value.getDescription(metric, imperial) : value.getDescription());
    }

    private void appendLine(StringBuilder data, @StringRes int label, String value) {
        // A newline goes before each line except the first, so the text never ends with one.
        if (data.length() > 0) {
            data.append('\n');
        }
        // The label string gets the value through getString's format arguments.
        data.append(getContext().getString(label, value));
    }
    // endregion
}
