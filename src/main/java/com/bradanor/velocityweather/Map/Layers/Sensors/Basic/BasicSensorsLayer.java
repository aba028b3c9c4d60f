/*
 * For each station the base layer passes in, draws a marker icon on an offscreen bitmap. It
 * measures the temperature text and sizes a padded box to fit it. It paints a white rounded box
 * with a dark gray outline and the text in black. It then adds the marker centered on the station
 * and ties it to a SensorModel, so the base layer can fill the marker's info window.
 */
package com.bradanor.velocityweather.Map.Layers.Sensors.Basic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Sensor;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.Map.Layers.Sensors.SensorModel;
import com.bradanor.velocityweather.Map.Layers.Sensors.SensorsLayer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Each station in view as a small white label with its temperature ("--" when it reported none).
 */
public class BasicSensorsLayer extends SensorsLayer {
    @Override
    protected void addSensorMarker(Sensor sensor, Condition lastCondition) {
        String text = lastCondition.temperature == null ? "--"
                : lastCondition.temperature.getDescription(Units.Celsius, Units.Fahrenheit);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(13 * getScale());
        float padding = 4 * getScale();
        // All sizes follow getScale: at scale 2 the text is 26 px and the padding 8 px, so a
        // reading 40 px wide gives a box 56 by 42 px.
        int width = (int) (paint.measureText(text) + 2 * padding);
        int height = (int) (paint.getTextSize() + 2 * padding);
        // Math.max(1, ...) keeps createBitmap from getting a zero size, which it rejects.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        RectF box = new RectF(0, 0, width, height);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(box, padding, padding, paint);
        // The outline is drawn over the same box after the fill, so it stays on top of it.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getScale());
        paint.setColor(Color.DKGRAY);
        canvas.drawRoundRect(box, padding, padding, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        // The baseline sits a little above the bottom padding, so the digits look centered.
        canvas.drawText(text, padding, height - padding - paint.descent() / 2, paint);

        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
        bitmap.recycle();

        Marker marker = addMarker(new MarkerOptions()
                .position(sensor.coordinate)
                .anchor(.5f, .5f)
                .icon(icon)
                .zIndex(getZIndex()));
        addMarkerModel(marker, new SensorModel(sensor, lastCondition));
    }
}
