/*
 * Immutable shear marker model with a required coordinate, numeric tilt and bti values, and
 * optional shear, width and source. Markers are created through a fluent Builder whose values the
 * constructor copies field by field. The nested Instance type holds a UTC timestamp string
 * together with its parsed Date, and is made through its own Builder, whose build method does the
 * parsing.
 */
package com.bradanor.velocityweather.Core.Models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public final class ShearMarker extends APIModel {
    public final int tilt;

    @NonNull
    public final LatLng coordinate;

    public final double bti;

    @Nullable
    public final DataValue shear;

    @Nullable
    public final String source;

    @Nullable
    public final
    DataValue width;

    /**
     * Package-private, so markers are made through builder(). The builder's current values are
     * copied, so later builder changes do not affect a marker already built.
     */
    ShearMarker(Builder builder) {
        this.tilt = builder.tilt;
        this.coordinate = builder.coordinate;
        this.bti = builder.bti;
        this.shear = builder.shear;
        this.width = builder.width;
        this.source = builder.source;
    }

    /**
     * The coordinate is checked for null here, through the Builder constructor. If never set, tilt
     * and bti default to 0 and the nullable fields to null.
     */
    public static Builder builder(@NonNull LatLng coordinate) {
        return new Builder(coordinate);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ShearMarker other = (ShearMarker) obj;
        // Objects.equals boxes tilt and bti. Double.equals compares bit patterns, so NaN equals
        // NaN while 0.0 and -0.0 differ.
        return Objects.equals(tilt, other.tilt) &&
                Objects.equals(bti, other.bti) &&
                Objects.equals(coordinate, other.coordinate) &&
                Objects.equals(shear, other.shear) &&
                Objects.equals(source, other.source) &&
                Objects.equals(width, other.width);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tilt, coordinate, bti, shear, source, width);
    }

    public static final class Builder {
        private int tilt;
        private LatLng coordinate;
        private double bti;
        private DataValue shear;
        private DataValue width;
        private String source;

        Builder(LatLng coordinate) {
            this.coordinate = Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        }

        public Builder tilt(int tilt) {
            this.tilt = tilt;
            return this;
        }

        public Builder coordinate(LatLng coordinate) {
            this.coordinate = coordinate;
            return this;
        }

        public Builder bti(double bti) {
            this.bti = bti;
            return this;
        }

        public Builder shear(DataValue shear) {
            this.shear = shear;
            return this;
        }

        public Builder width(DataValue width) {
            this.width = width;
            return this;
        }

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        /**
         * Each call creates a new marker from the current values, so one builder can produce
         * several markers.
         */
        public ShearMarker build() {
            return new ShearMarker(this);
        }
    }

    public static final class Instance {
        @NonNull
        public final String timestamp;

        @NonNull
        public final Date timestampDate;

        /**
         * Keeps one GMT formatter per thread, because SimpleDateFormat is not thread-safe; it uses
         * the same yyyy-MM-dd'T'HH:mm:ss'Z' pattern as other timestamp models.
         */
        private final static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
            @Override
            protected SimpleDateFormat initialValue() {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                return format;
            }
        };

        /**
         * Parsing happens at construction, so an Instance exists only if its timestamp matches the
         * pattern; otherwise ParseException propagates out of build.
         */
        Instance(Builder builder) throws ParseException {
            this.timestamp = builder.timestamp;
            this.timestampDate = dateFormat.get().parse(builder.timestamp);
        }

        public static Builder builder(@NonNull String timestamp) {
            return new Builder(timestamp);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            Instance other = (Instance) obj;
            // Only the timestamp string is compared, since timestampDate is derived from it and
            // adds nothing.
            return Objects.equals(timestamp, other.timestamp);
        }

        @Override
        public int hashCode() {
            return Objects.hash(timestamp);
        }

        public static final class Builder {
            private String timestamp;

            Builder(String timestamp) {
                this.timestamp = Preconditions.checkNotNull(timestamp, "timestamp cannot be null");
            }

            public Instance build() throws ParseException {
                return new Instance(this);
            }
        }
    }
}
