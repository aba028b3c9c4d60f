/*
 * Fetches all active storms once, without regard to the map bounds. For each storm it draws the
 * forecast cone polygon and the forecast points, then the past track line and its points, all at
 * the layer's z-index. addPoints makes one dot per point, colored by its classification id. With
 * info windows on, each dot gets a title of classification and storm name and a snippet of local
 * time and peak sustained winds. The markers get no tag, so nothing here links a marker back to
 * its point.
 */
package com.bradanor.velocityweather.Map.Layers.TropicalCyclones;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCyclone;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCycloneArray;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCyclonePoint;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Map.Layers.DataLayer;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * The active tropical cyclones: each storm's past track as a line, its forecast cone as a white
 * shape, and a dot at every track and forecast point in the color of its strength. With info
 * windows on, a point's marker tells the storm, its strength, time and winds.
 */
public class TropicalCycloneLayer extends DataLayer<TropicalCycloneArray> {
    /**
     * Storms whose last report is older than this many hours are no longer active.
     */
    private static final int MAX_AGE = 24;

    @NonNull
    @Override
    protected TextProductRequest<TropicalCycloneArray> buildRequest(@NonNull LatLngBounds bounds) {
        // The bounds are ignored; only MAX_AGE shapes the request, so the result is the same
        // wherever the map is.
        return VelocityWeatherAPI.tropical().getTropicalCyclones(MAX_AGE);
    }

    /**
     * The storms do not depend on the area on view, so they are fetched only when the layer is
     * created.
     */
    @Override
    protected void onCameraIdle() {
    }

    @Override
    protected void draw(@NonNull TropicalCycloneArray cyclones) {
        for (TropicalCyclone cyclone : cyclones) {
            // Without a cone forecast, neither the cone nor its points are drawn. A cone forecast
            // without polygon points still gets its point markers.
            if (cyclone.coneForecast != null) {
                if (cyclone.coneForecast.polygonPoints != null) {
                    addPolygon(new PolygonOptions()
                            .addAll(cyclone.coneForecast.polygonPoints)
                            .strokeColor(0xFFFFFFFF)
                            .strokeWidth(2 * getScale())
                            .fillColor(0x60FFFFFF)
                            .zIndex(getZIndex()));
                }
                addPoints(cyclone.coneForecast.name, cyclone.coneForecast.points);
            }

            if (cyclone.history != null) {
                // The track joins the history points in their list order, and addPoints then puts
                // a dot on each of them.
                PolylineOptions track = new PolylineOptions()
                        .color(0xFF404040)
                        .width(2 * getScale())
                        .zIndex(getZIndex());
                for (TropicalCyclonePoint point : cyclone.history.points) {
                    track.add(point.coordinate);
                }
                addPolyline(track);
                addPoints(cyclone.history.name, cyclone.history.points);
            }
        }
    }

    private void addPoints(@NonNull String name, @NonNull List<TropicalCyclonePoint> points) {
        // One formatter per call, in US English, so the day name and AM/PM read the same on every
        // device. It uses the device's time zone and gives text such as "Tue 4:00 PM".
        SimpleDateFormat format = new SimpleDateFormat("EEE h:mm a", Locale.US);
        for (TropicalCyclonePoint point : points) {
            MarkerOptions options = new MarkerOptions()
                    .position(point.coordinate)
                    .anchor(.5f, .5f)
                    .icon(dotIcon(10, getColor(point.classificationId)))
                    .zIndex(getZIndex());
            if (useInfoWindow) {
                String snippet = format.format(point.time);
                if (point.windMaxSustained != null) {
                    snippet += ", winds " + point.windMaxSustained.getDescription(Units.KilometerPerHour, Units.MilePerHour);
                }
                // The title is classificationText, a space, then the storm name. The snippet gains
                // ", winds ..." only when the maximum sustained wind is known.
                options.title(point.classificationText + " " + name).snippet(snippet);
            }
            addMarker(options);
        }
    }

    /**
     * The Saffir-Simpson scale's colors, from depression to category 5; gray for anything else.
     */
    @ColorInt
    private static int getColor(@NonNull String classificationId) {
        // classificationId must not be null, because a switch on a null String throws; any id
        // other than TD, TS and H1 to H5 is drawn gray.
        switch (classificationId) {
            case "TD":
                return 0xFF5EBAFF;
            case "TS":
                return 0xFF00FAF4;
            case "H1":
                return 0xFFFFFFCC;
            case "H2":
                return 0xFFFFE775;
            case "H3":
                return 0xFFFFC140;
            case "H4":
                return 0xFFFF8F20;
            case "H5":
                return 0xFFFF6060;
            default:
                return 0xFF808080;
        }
    }
}
