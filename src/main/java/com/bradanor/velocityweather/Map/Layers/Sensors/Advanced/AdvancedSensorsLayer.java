/*
 * Draws each sensor as a station plot made of two Google Maps markers built from the sensor's
 * latest condition. The first marker is rotated. It shows a wind barb with half barbs, full barbs
 * and a pennant, plus a circle whose filled sector shows cloud cover. The second marker is not
 * rotated. It shows temperature, dew point and the station identifier around a central gap. Each
 * icon is painted on a new bitmap, turned into a descriptor, placed at the sensor coordinate and
 * registered with one shared SensorModel. Every size scales with getScale(), and creation requires
 * AdvancedSensorsLayerOptions.
 */
package com.bradanor.velocityweather.Map.Layers.Sensors.Advanced;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.Sensor;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Map.Layers.Sensors.SensorModel;
import com.bradanor.velocityweather.Map.Layers.Sensors.SensorsLayer;
import com.bradanor.velocityweather.Utilities.FlightCategoryHelper;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class AdvancedSensorsLayer extends SensorsLayer {
    /**
     * Builds both markers for one sensor. lastCondition itself is dereferenced directly, while
     * each of its fields may be null and is then skipped or given a default.
     */
    @Override
    protected void addSensorMarker(Sensor sensor, Condition lastCondition) {
        // The barb's staff is drawn pointing right, so the marker turns it by the source direction
        // minus 90. A source value of 0 gives -90, lifted below to 270, which turns the staff
        // straight up.
        float degree = 0;

        if (lastCondition.windDirection != null) {
            degree = (float) (lastCondition.windDirection.getSourceValue() - 90);
        }

        // Only negative angles are lifted into range; values of 360 or more are left as they are.
        while (degree < 0)
            degree += 360;

        int sensorWidth = (int) (65 * getScale());
        int sensorHeight = (int) (getScale() * 30);
        Bitmap sensorBitmap = Bitmap.createBitmap(sensorWidth, sensorHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sensorBitmap);
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // At scale 1 the icon is 65 by 30, shift is 10, radius 8 and padRadius 10. The circle
        // centre is then (10, 10), with room for the outer ring strokes.
        int shift = (canvas.getHeight() / 3);
        int radius = shift - (int) (2 * getScale());

        int padRadius = radius + (int) (2 * getScale());

        Point windBarbPoint = new Point(padRadius, padRadius);
        int x = windBarbPoint.x;
        int y = windBarbPoint.y;

        Rect ovalRect = new Rect(x - radius, y - radius, x + radius, y + radius);
        // Unlike degree this is never normalised; it only feeds the cloud-cover start angle.
        double windDirection = 0;

        if (lastCondition.windDirection != null) {
            windDirection = lastCondition.windDirection.getSourceValue() - 90;
        }

        double windSpeed = 0;
        int numTens = 0;
        int numFives = 0;

        if (lastCondition.windSpeed != null) {
            windSpeed = lastCondition.windSpeed.getValue(Units.KilometerPerHour, Units.MilePerHour);

            // Above 5, the speed splits into whole tens and the leftover units. 27 gives two full
            // barbs and a remainder of 7, and any remainder from 5 to 9 earns a half barb. At 5 or
            // below the rounded speed alone decides, so 4.6 draws a lone half barb and 3 draws
            // only the staff.
            if (windSpeed > 5) {
                numTens = (int) windSpeed / 10;
                numFives = (int) windSpeed % 10;
            } else
                numFives = (int) Math.round(windSpeed);
        }

        if (windSpeed > 0) {
            // The pennant is one diagonal from (x+6r, y+2r) back to the staff at x+4r. Barb 0 ends
            // at that same lower point.
            if (windSpeed >= 50) {

                WindBarbRenderer.drawBarb(canvas, mPaint, getScale(),
                        new Point(windBarbPoint.x + radius + radius * 5, windBarbPoint.y + radius * 2),
                        new Point(windBarbPoint.x + radius + radius * 3, windBarbPoint.y),
                        WindBarbRenderer.getColor(lastCondition), true);

                // At 50 or above, the first full barb closes the pennant's triangle, which stands
                // for 50; the barbs after it count the tens above 50 and the half barb the five.
                // For example, 80 gives the pennant and three barbs.
                numTens -= 4;
            }

            // Barb i leaves the staff (5 - 0.9i) radii right of the centre and slants one radius
            // right and two down. Each step therefore moves 0.9 radius toward the circle. At scale
            // 1, barb 0 spans x 50 to 58 and barb 1 spans about 42 to 50.
            for (int i = 0; i < numTens; i++)
                WindBarbRenderer.drawBarb(canvas, mPaint, getScale(),
                        new Point((int) ((4.0 - i * 0.9) * radius + (windBarbPoint.x + radius)), windBarbPoint.y),
                        new Point((int) ((5.0 - i * 0.9) * radius + (windBarbPoint.x + radius))
                                , windBarbPoint.y + radius * 2),
                        WindBarbRenderer.getColor(lastCondition), true);


            // The half barb takes slot numTens, one step inward of the last full barb, at half the
            // length and drop. With no full barbs it moves to slot 1, so for a speed of 7 it
            // starts 4.1 radii from the centre and leaves the staff's tip bare.
            if (numFives >= 5) {

                if (numTens == 0)
                    numTens = 1;

                WindBarbRenderer.drawBarb(canvas, mPaint, getScale(),
                        new Point((int) ((4.0 - numTens * 0.9) * radius + (windBarbPoint.x + radius)), windBarbPoint.y),
                        new Point((int) ((5.0 - numTens * 0.9 - 0.5) * radius + (windBarbPoint.x + radius))
                                , windBarbPoint.y + radius),
                        WindBarbRenderer.getColor(lastCondition), true);
            }

            // The staff runs 4.1 radii outward from the circle's edge, just past slot 0 at 5
            // radii. When the speed is zero, no staff or barbs are drawn.
            WindBarbRenderer.drawBarb(canvas, mPaint, getScale(),
                    new Point(windBarbPoint.x + radius, windBarbPoint.y),
                    new Point((int) (radius * 4.1 + (windBarbPoint.x + radius))
                            , windBarbPoint.y),
                    WindBarbRenderer.getColor(lastCondition), false);
        }

        // Start angle of the cloud cover arc
        float windStartDegrees = (float) (-90 - windDirection);

        // Cover comes in quarter sectors: below 25 is empty, below 50 a quarter, below 75 half,
        // below 100 three quarters. 100 or more stays a full circle, and so does a condition with
        // no usable data.
        float cloudCover = 360;
        if (lastCondition.cloudCover != null) {
            if (lastCondition.cloudCover.getSourceValue() < 25)
                cloudCover = 0;
            else if (lastCondition.cloudCover.getSourceValue() < 50)
                cloudCover = 90;
            else if (lastCondition.cloudCover.getSourceValue() < 75)
                cloudCover = 180;
            else if (lastCondition.cloudCover.getSourceValue() < 100)
                cloudCover = 270;
        } else if (lastCondition.rawMetar != null && lastCondition.visibility != null) {
            // Compute the cloud coverage by FlightCategory (visibility converted from meters to miles)
            double miles = lastCondition.visibility.getSourceValue() * 0.000621371204033494;
            // Without a cover value, the flight category picks the sector. Categories 0, 1 and 2
            // give a quarter, a half and three quarters, and any other result keeps the full
            // circle.
            int fc = FlightCategoryHelper.getFlightCategory(lastCondition.rawMetar, miles);
            switch (fc) {
                case 0:
                    cloudCover = 90;
                    break;
                case 1:
                    cloudCover = 180;
                    break;
                case 2:
                    cloudCover = 270;
                    break;
            }
        }

        // Draw fill color
        mPaint.setColor(WindBarbRenderer.getColor(lastCondition));
        mPaint.setStyle(Paint.Style.FILL);
        RectF rectf = new RectF(windBarbPoint.x - radius, windBarbPoint.y - radius, windBarbPoint.x + radius, windBarbPoint.y + radius);
        // A start of -90 - windDirection cancels the marker's rotation, so on the turned icon the
        // sector begins at the top and sweeps clockwise. For a source of 180 the start is -180 and
        // the rotation is 90, which lands at -90, straight up.
        canvas.drawArc(rectf, windStartDegrees, cloudCover, true, mPaint);

        // Draw border around filled circle (if not 0% or 100%)
        if (cloudCover < 360 && cloudCover != 0f) {
            // Only a partial wedge gets this thin black outline, using the fill's start and sweep.
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(1 * getScale());
            mPaint.setColor(Color.BLACK);
            canvas.drawArc(rectf, windStartDegrees, cloudCover, true, mPaint);
        }

        // Draw circle a colored / black line border
        mPaint.setStrokeWidth(3 * getScale());
        // The 3-unit coloured ring is centred on the radius. The two 1-unit black rings at radius
        // - 2 and radius + 1 frame it inside and out.
        mPaint.setColor(WindBarbRenderer.getColor(lastCondition));
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawOval(new RectF(ovalRect.left, ovalRect.top, ovalRect.right, ovalRect.bottom), mPaint);
        mPaint.setStrokeWidth(1 * getScale());
        mPaint.setColor(Color.BLACK);
        canvas.drawOval(new RectF(ovalRect.left + 2 * getScale(), ovalRect.top + 2 * getScale(),
                ovalRect.right - 2 * getScale(), ovalRect.bottom - 2 * getScale()), mPaint);
        canvas.drawOval(new RectF(ovalRect.left - 1 * getScale(), ovalRect.top - 1 * getScale(),
                ovalRect.right + 1 * getScale(), ovalRect.bottom + 1 * getScale()), mPaint);

        // Create a bitmap descriptor
        BitmapDescriptor windDescriptor = BitmapDescriptorFactory.fromBitmap(sensorBitmap);
        sensorBitmap.recycle();

        // Create a Marker and add it to the map
        MarkerOptions windMarkerOptions = new MarkerOptions()
                .position(sensor.coordinate)
                .anchor(.15f, .33f)
                .icon(windDescriptor)
                .rotation(degree)
                .zIndex(getZIndex());
        // Anchor (.15, .33) is the circle centre: at scale 1 that is 9.75 of 65 and 9.9 of 30,
        // close to (10, 10). The circle therefore sits on the coordinate, and rotation pivots
        // there.
        Marker windMarker = addMarker(windMarkerOptions);

        // Renders station identifier, observed temperature and dew point
        int sensorHeightForText = (int) (getScale() * 30);
        // This paint only measures text, at the same 0.45 height ratio the drawing paint uses, so
        // the measured widths match what is drawn.
        Paint tPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tPaint.setTextSize(sensorHeightForText * .45f);

        float maxLength = 0f;
        if (lastCondition.temperature != null) {
            maxLength = tPaint.measureText(lastCondition.temperature.getDescription(Units.Celsius, Units.Fahrenheit));
        }
        if (lastCondition.dewPoint != null) {
            float dLength = tPaint.measureText(lastCondition.dewPoint.getDescription(Units.Celsius, Units.Fahrenheit));
            if (dLength > maxLength) {
                maxLength = dLength;
            }
        }
        if (sensor.identifier != null) {
            // The identifier drops its first character, both here and when drawn.
            float mLength = tPaint.measureText(sensor.identifier.substring(1));
            if (mLength > maxLength) {
                maxLength = mLength;
            }
        }

        // The left and right columns each get 1.5 times the widest text, split by a gap one height
        // wide. With height 30 and widest text 20, the bitmap is 90 wide: left text ends at x 30
        // and the identifier starts at x 60. With no text, the bitmap is one height square.
        int sensorWidth2 = (int) ((maxLength * 2) + sensorHeightForText + maxLength);
        int sensorHeight2 = sensorHeightForText;
        Bitmap sensorBitmap2 = Bitmap.createBitmap(sensorWidth2, sensorHeight2, Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(sensorBitmap2);
        Paint mPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        int w = canvas2.getWidth();
        int h = canvas2.getHeight();
        float fontSize = h * .45f;
        mPaint2.setTextSize(fontSize);
        float textY = fontSize;

        // Temperature in red and dew point in green are right-aligned to the gap's left edge, on
        // baselines at 0.45 and 0.9 of the height.
        if (lastCondition.temperature != null) {
            mPaint2.setColor(Color.RED);
            String temp = lastCondition.temperature.getDescription(Units.Celsius, Units.Fahrenheit);
            float textWidth = mPaint2.measureText(temp);
            canvas2.drawText(temp, (w / 2) - (h / 2) - textWidth, textY, mPaint2);
        }

        if (lastCondition.dewPoint != null) {
            mPaint2.setColor(Color.parseColor("#FF009600"));
            String temp = lastCondition.dewPoint.getDescription(Units.Celsius, Units.Fahrenheit);
            float textWidth = mPaint2.measureText(temp);
            textY = h * .9f;
            canvas2.drawText(temp, (w / 2) - (h / 2) - textWidth, textY, mPaint2);
        }

        // The identifier starts at the gap's right edge, on a baseline at 0.725 of the height,
        // between the two readings' rows.
        if (sensor.identifier != null) {
            mPaint2.setColor(Color.BLACK);
            textY = h * .725f;
            canvas2.drawText(sensor.identifier.substring(1), (w / 2) + (h / 2), textY, mPaint2);
        }

        // Create a bitmap descriptor
        BitmapDescriptor stationDescriptor = BitmapDescriptorFactory.fromBitmap(sensorBitmap2);
        sensorBitmap2.recycle();

        // Create a Marker and add it to the map
        MarkerOptions stationMarkerOptions = new MarkerOptions()
                .position(sensor.coordinate)
                .anchor(.5f, .5f)
                .icon(stationDescriptor)
                .zIndex(getZIndex());
        // The centred anchor puts the gap over the coordinate, where the wind marker's circle
        // sits.
        Marker stationMarker = addMarker(stationMarkerOptions);

        // Both markers are registered with this one model instance.
        SensorModel model = new SensorModel(sensor, lastCondition);
        addMarkerModel(windMarker, model);
        addMarkerModel(stationMarker, model);
    }

    @Override
    protected void onCreate(LayerOptions options) {
        // The options type is checked before the base layer's onCreate receives them.
        Preconditions.checkInstanceOf(options, AdvancedSensorsLayerOptions.class);

        super.onCreate(options);
    }
}
