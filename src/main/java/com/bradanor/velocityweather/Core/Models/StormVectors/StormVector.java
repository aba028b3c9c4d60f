/*
 * Models a storm cell as immutable fields filled through Builder, and derives a Fan, the wedge the
 * cell is expected to cross within FAN_MINUTES. The constructor copies the builder's fields, then
 * calls buildFan. buildFan turns speed into a reach in metres and calls destination once per
 * FAN_ARC_STEP across the wedge. destination applies the great-circle destination formula on a
 * sphere of EARTH_RADIUS. All of this runs once, at build time.
 */
package com.bradanor.velocityweather.Core.Models.StormVectors;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Core.Units;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A storm cell, where it is and how it moves, built through Builder. The coordinate, id and label
 * are required up front; the other measurements stay null when the data API leaves them out.
 */
public final class StormVector extends APIModel {
    /**
     * How far ahead the fan reaches, in minutes of travel.
     */
    private static final int FAN_MINUTES = 60;

    /**
     * The fan opens this many degrees to each side of the heading.
     */
    private static final int FAN_HALF_ANGLE = 15;

    /**
     * Degrees between the points along the fan's outer edge.
     */
    private static final int FAN_ARC_STEP = 5;

    /**
     * The earth's mean radius, in metres.
     */
    private static final double EARTH_RADIUS = 6371008.8;

    @NonNull
    public final LatLng coordinate;

    @NonNull
    public final String id;

    /**
     * What kind of storm this is, as the parser names it: "Storm", "Hail", "TVS" and the like.
     */
    @NonNull
    public final String label;

    @Nullable
    public final Date issueTime;

    /**
     * The direction the storm moves toward, in degrees clockwise from north.
     */
    @Nullable
    public final DataValue heading;

    /**
     * May be in any unit Units.fromCode knows. buildFan converts it to metres per second, so the
     * fan's reach does not depend on the unit sent.
     */
    @Nullable
    public final DataValue speed;

    @Nullable
    public final DataValue height;

    @Nullable
    public final DataValue top;

    @Nullable
    public final DataValue vil;

    @Nullable
    public final DataValue maxReflectivity;

    @Nullable
    public final DataValue hail;

    @Nullable
    public final DataValue severeHail;

    @Nullable
    public final DataValue hailSize;

    @Nullable
    public final DataValue shearRate;

    public final double bti;

    /**
     * The area the storm is forecast to cross; null when its heading or speed is unknown.
     */
    @Nullable
    public final Fan fan;

    /**
     * Package-private, so instances come only from Builder.build().
     */
    StormVector(Builder builder) {
        // Fields are assigned by reference. The fan is worked out last, from the builder's
        // coordinate, heading and speed.
        this.coordinate = builder.coordinate;
        this.id = builder.id;
        this.label = builder.label;
        this.issueTime = builder.issueTime;
        this.heading = builder.heading;
        this.speed = builder.speed;
        this.height = builder.height;
        this.top = builder.top;
        this.vil = builder.vil;
        this.maxReflectivity = builder.maxReflectivity;
        this.hail = builder.hail;
        this.severeHail = builder.severeHail;
        this.hailSize = builder.hailSize;
        this.shearRate = builder.shearRate;
        this.bti = builder.bti;
        // Worked out once here and never rebuilt, so a fan always matches the heading and speed of
        // the same build() call.
        this.fan = buildFan(builder.coordinate, builder.heading, builder.speed);
    }

    public static Builder builder(@NonNull LatLng coordinate, @NonNull String id, @NonNull String label) {
        return new Builder(coordinate, id, label);
    }

    /**
     * The label followed by the id, such as "Hail K12".
     */
    @NonNull
    public String getTitle() {
        return label + " " + id;
    }

    /**
     * The wedge from coordinate along heading, FAN_HALF_ANGLE degrees to each side, as far as the
     * storm travels at speed in FAN_MINUTES. Null when heading or speed is missing, or the speed's
     * units are unknown.
     */
    @Nullable
    private static Fan buildFan(@NonNull LatLng coordinate, @Nullable DataValue heading, @Nullable DataValue speed) {
        // Heading gives the wedge's axis and speed gives its reach; without either there is no
        // wedge.
        if (heading == null || speed == null) {
            return null;
        }

        // The speed's units code picks the conversion. An unrecognised code returns null rather
        // than guessing a unit.
        Units speedUnits = Units.fromCode(speed.getSourceUnits());
        if (speedUnits == null) {
            return null;
        }

        // Reach in metres is speed in metres per second times FAN_MINUTES times 60 seconds. For
        // example, 20 m/s gives 20 × 60 × 60 = 72,000 m.
        double distance = speedUnits.convert(speed.getSourceValue(), Units.MeterPerSecond) * FAN_MINUTES * 60;

        List<LatLng> points = new ArrayList<>();
        // The storm's own position comes first, so the polygon runs from the apex out to the arc.
        points.add(coordinate);
        // Offsets run -15, -10, -5, 0, 5, 10, 15, giving seven arc points and eight points in all.
        // The +15 edge is reached only because 2 × FAN_HALF_ANGLE is a multiple of FAN_ARC_STEP;
        // other values could stop the loop short of the right edge.
        for (int offset = -FAN_HALF_ANGLE; offset <= FAN_HALF_ANGLE; offset += FAN_ARC_STEP) {
            // The heading's source value is taken as degrees. A sum such as 350 + 15 = 365 still
            // points the right way, as destination uses only its sine and cosine.
            points.add(destination(coordinate, heading.getSourceValue() + offset, distance));
        }

        return new Fan(points);
    }

    /**
     * The point distance metres from origin along the great circle that starts out on bearing,
     * in degrees clockwise from north.
     */
    @NonNull
    private static LatLng destination(@NonNull LatLng origin, double bearing, double distance) {
        // Arc length over radius is the angle at the earth's centre in radians; 72,000 m gives
        // about 0.0113.
        double angularDistance = distance / EARTH_RADIUS;
        double theta = Math.toRadians(bearing);
        double lat1 = Math.toRadians(origin.latitude);
        double lng1 = Math.toRadians(origin.longitude);

        // asin keeps the result within -90 to 90 degrees, so the latitude needs no clamping, even
        // near the poles.
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angularDistance)
                + Math.cos(lat1) * Math.sin(angularDistance) * Math.cos(theta));
        // atan2 gives the longitude change with the right sign for any bearing. For example, from
        // (0, 0) on bearing 90 over 111,195 m, which is one degree of arc at EARTH_RADIUS, lat2
        // stays 0 and lng2 comes to 1 degree.
        double lng2 = lng1 + Math.atan2(Math.sin(theta) * Math.sin(angularDistance) * Math.cos(lat1),
                Math.cos(angularDistance) - Math.sin(lat1) * Math.sin(lat2));

        // LatLng wraps a longitude past the antimeridian back into range.
        return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lng2));
    }

    /**
     * The area ahead of a storm: its position first, then the points along the wedge's outer edge
     * from the left side to the right.
     */
    public static final class Fan {
        /**
         * With the present constants there are always eight points, in a list made new by buildFan
         * for each fan.
         */
        @NonNull
        public final List<LatLng> polygonPoints;

        Fan(@NonNull List<LatLng> polygonPoints) {
            this.polygonPoints = polygonPoints;
        }
    }

    /**
     * Fields that are never set stay at their defaults: null, and bti 0.0. The fan is worked out
     * when the vector is built.
     */
    public static final class Builder {
        /**
         * Final and set only by the constructor, so they cannot change once the builder exists.
         */
        private final LatLng coordinate;
        private final String id;
        private final String label;
        private Date issueTime;
        private DataValue heading;
        private DataValue speed;
        private DataValue height;
        private DataValue top;
        private DataValue vil;
        private DataValue maxReflectivity;
        private DataValue hail;
        private DataValue severeHail;
        private DataValue hailSize;
        private DataValue shearRate;
        private double bti;

        /**
         * Package-private, so code outside this package goes through StormVector.builder(...).
         */
        Builder(LatLng coordinate, String id, String label) {
            this.coordinate = coordinate;
            this.id = id;
            this.label = label;
        }

        public Builder issueTime(Date issueTime) {
            this.issueTime = issueTime;
            return this;
        }

        /**
         * Read by buildFan as well as stored in the field; leaving it unset means the built vector
         * has no fan.
         */
        public Builder heading(DataValue heading) {
            this.heading = heading;
            return this;
        }

        public Builder speed(DataValue speed) {
            this.speed = speed;
            return this;
        }

        public Builder height(DataValue height) {
            this.height = height;
            return this;
        }

        public Builder top(DataValue top) {
            this.top = top;
            return this;
        }

        public Builder vil(DataValue vil) {
            this.vil = vil;
            return this;
        }

        public Builder maxReflectivity(DataValue maxReflectivity) {
            this.maxReflectivity = maxReflectivity;
            return this;
        }

        public Builder hail(DataValue hail) {
            this.hail = hail;
            return this;
        }

        public Builder severeHail(DataValue severeHail) {
            this.severeHail = severeHail;
            return this;
        }

        public Builder hailSize(DataValue hailSize) {
            this.hailSize = hailSize;
            return this;
        }

        public Builder shearRate(DataValue shearRate) {
            this.shearRate = shearRate;
            return this;
        }

        public Builder bti(double bti) {
            this.bti = bti;
            return this;
        }

        /**
         * Each call makes a new vector and a new fan from the current values, so the builder can
         * be changed and reused between calls.
         */
        public StormVector build() {
            return new StormVector(this);
        }
    }
}
