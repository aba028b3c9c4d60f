/*
 * Holds one zone's winds and temperatures aloft forecasts as immutable fields filled through
 * builders. The caller builds each Forecast with its own Builder, passes the list and the zone id
 * to WindsAndTemperaturesAloft.Builder, then calls build(). Constructors only copy builder fields,
 * so nothing is parsed, sorted or checked here.
 */
package com.bradanor.velocityweather.Core.Models.Aviation;

import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.APIModel;

import java.util.Date;
import java.util.List;

/**
 * The winds and temperatures aloft forecasts of one zone, built through Builder. Any field the data
 * API leaves out stays null.
 */
public final class WindsAndTemperaturesAloft extends APIModel {
    @Nullable
    public final String zoneId;

    /**
     * Kept as the list passed to the builder, in whatever order the caller gave.
     */
    @Nullable
    public final List<Forecast> forecasts;

    /**
     * Package-private, so instances come only from Builder.build().
     */
    WindsAndTemperaturesAloft(Builder builder) {
        // Both fields are taken by reference from the builder.
        this.zoneId = builder.zoneId;
        this.forecasts = builder.forecasts;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters return the builder for chaining and may be called in any order; the last call to a
     * setter wins.
     */
    public static final class Builder {
        private String zoneId;
        private List<Forecast> forecasts;

        Builder() {
        }

        public Builder zoneId(String zoneId) {
            this.zoneId = zoneId;
            return this;
        }

        public Builder forecasts(List<Forecast> forecasts) {
            this.forecasts = forecasts;
            return this;
        }

        public WindsAndTemperaturesAloft build() {
            return new WindsAndTemperaturesAloft(this);
        }
    }

    /**
     * One forecast's text and the period it is valid for. The issue time is the data API's
     * string, not parsed.
     */
    public static final class Forecast {
        @Nullable
        public final String issueTime;

        @Nullable
        public final String rawText;

        /**
         * Parsed Dates bounding the period, while issueTime stays text. The Date objects are
         * stored as given.
         */
        @Nullable
        public final Date validBegin;

        @Nullable
        public final Date validEnd;

        /**
         * Copies all four builder fields, the Dates by reference.
         */
        Forecast(Builder builder) {
            this.issueTime = builder.issueTime;
            this.rawText = builder.rawText;
            this.validBegin = builder.validBegin;
            this.validEnd = builder.validEnd;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private String issueTime;
            private String rawText;
            private Date validBegin;
            private Date validEnd;

            Builder() {
            }

            public Builder issueTime(String issueTime) {
                this.issueTime = issueTime;
                return this;
            }

            public Builder rawText(String rawText) {
                this.rawText = rawText;
                return this;
            }

            public Builder validBegin(Date validBegin) {
                this.validBegin = validBegin;
                return this;
            }

            public Builder validEnd(Date validEnd) {
                this.validEnd = validEnd;
                return this;
            }

            /**
             * Each call makes a new Forecast, and the builder may be reused.
             */
            public Forecast build() {
                return new Forecast(this);
            }
        }
    }
}
