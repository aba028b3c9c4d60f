/*
 * Holds one volcanic ash advisory as immutable public fields, filled only through nested builders.
 * A caller sets the values the data API supplied on VolcanicEruption.Builder. It builds
 * Observation and Forecast objects through their own builders, hands those lists to the outer
 * builder, then calls build(). Each constructor just copies its builder's fields, so nothing is
 * checked or derived on the way. The three classes share no state beyond the objects passed in: a
 * list or Date given to a builder is referenced, not copied, by the finished model.
 */
package com.bradanor.velocityweather.Core.Models.Aviation;

import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.List;

/**
 * A volcanic ash advisory: the advisory itself, the volcano, and the ash cloud as observed and as
 * forecast, built through Builder. Any field the data API leaves out stays null, and volcanoNumber
 * 0.
 */
public final class VolcanicEruption extends APIModel {
    @Nullable
    public final String advisoryNumber;

    @Nullable
    public final String advisorySource;

    @Nullable
    public final String advisoryAviationColorCode;

    @Nullable
    public final String advisoryRemarks;

    @Nullable
    public final String advisoryNext;

    @Nullable
    public final String advisoryEruptionRawText;

    /**
     * Held as a parsed Date, unlike the String times in Observation and Forecast. The object is
     * stored as given, so changing it afterwards changes this advisory.
     */
    @Nullable
    public final Date advisoryEruptionTime;

    @Nullable
    public final String volcanoName;

    /**
     * A primitive with no null, so callers cannot tell an unset number from a real 0.
     */
    public final int volcanoNumber;

    @Nullable
    public final String volcanoArea;

    @Nullable
    public final LatLng volcanoCoordinate;

    /**
     * A DataValue carries its source units with the value, as StormVector's fan code reads them,
     * so no unit is fixed here.
     */
    @Nullable
    public final DataValue volcanoSummitElevation;

    /**
     * Null, never empty, when there are no observations.
     */
    @Nullable
    public final List<Observation> observations;

    /**
     * Null, never empty, when there are no forecasts.
     */
    @Nullable
    public final List<Forecast> forecasts;

    /**
     * Package-private, so instances come only from Builder.build().
     */
    VolcanicEruption(Builder builder) {
        // Every field is assigned by reference. The lists and the Date are the very objects the
        // builder held, so later changes to them show through this instance.
        this.advisoryNumber = builder.advisoryNumber;
        this.advisorySource = builder.advisorySource;
        this.advisoryAviationColorCode = builder.advisoryAviationColorCode;
        this.advisoryRemarks = builder.advisoryRemarks;
        this.advisoryNext = builder.advisoryNext;
        this.advisoryEruptionRawText = builder.advisoryEruptionRawText;
        this.advisoryEruptionTime = builder.advisoryEruptionTime;
        this.volcanoName = builder.volcanoName;
        this.volcanoNumber = builder.volcanoNumber;
        this.volcanoArea = builder.volcanoArea;
        this.volcanoCoordinate = builder.volcanoCoordinate;
        this.volcanoSummitElevation = builder.volcanoSummitElevation;
        this.observations = builder.observations;
        this.forecasts = builder.forecasts;
    }

    /**
     * Each call returns a new Builder, so two advisories share one only if a caller reuses it.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters can be called in any order and return the builder for chaining. A second call to the
     * same setter replaces the first value, and passing null leaves the field as if it were never
     * set.
     */
    public static final class Builder {
        private String advisoryNumber;
        private String advisorySource;
        private String advisoryAviationColorCode;
        private String advisoryRemarks;
        private String advisoryNext;
        private String advisoryEruptionRawText;
        private Date advisoryEruptionTime;
        private String volcanoName;
        private int volcanoNumber;
        private String volcanoArea;
        private LatLng volcanoCoordinate;
        private DataValue volcanoSummitElevation;
        private List<Observation> observations;
        private List<Forecast> forecasts;

        /**
         * Package-private, so code outside this package must go through
         * VolcanicEruption.builder().
         */
        Builder() {
        }

        public Builder advisoryNumber(String advisoryNumber) {
            this.advisoryNumber = advisoryNumber;
            return this;
        }

        public Builder advisorySource(String advisorySource) {
            this.advisorySource = advisorySource;
            return this;
        }

        public Builder advisoryAviationColorCode(String advisoryAviationColorCode) {
            this.advisoryAviationColorCode = advisoryAviationColorCode;
            return this;
        }

        public Builder advisoryRemarks(String advisoryRemarks) {
            this.advisoryRemarks = advisoryRemarks;
            return this;
        }

        public Builder advisoryNext(String advisoryNext) {
            this.advisoryNext = advisoryNext;
            return this;
        }

        public Builder advisoryEruptionRawText(String advisoryEruptionRawText) {
            this.advisoryEruptionRawText = advisoryEruptionRawText;
            return this;
        }

        public Builder advisoryEruptionTime(Date advisoryEruptionTime) {
            this.advisoryEruptionTime = advisoryEruptionTime;
            return this;
        }

        public Builder volcanoName(String volcanoName) {
            this.volcanoName = volcanoName;
            return this;
        }

        public Builder volcanoNumber(int volcanoNumber) {
            this.volcanoNumber = volcanoNumber;
            return this;
        }

        public Builder volcanoArea(String volcanoArea) {
            this.volcanoArea = volcanoArea;
            return this;
        }

        public Builder volcanoCoordinate(LatLng volcanoCoordinate) {
            this.volcanoCoordinate = volcanoCoordinate;
            return this;
        }

        public Builder volcanoSummitElevation(DataValue volcanoSummitElevation) {
            this.volcanoSummitElevation = volcanoSummitElevation;
            return this;
        }

        /**
         * The list is stored as is, and nothing turns an empty list into null. The null-when-none
         * rule on the field therefore rests with whoever calls this.
         */
        public Builder observations(List<Observation> observations) {
            this.observations = observations;
            return this;
        }

        /**
         * As with observations, an empty list passed here stays empty in the built advisory.
         */
        public Builder forecasts(List<Forecast> forecasts) {
            this.forecasts = forecasts;
            return this;
        }

        /**
         * May be called more than once. Each call gives a new VolcanicEruption holding the same
         * values, lists and Date objects.
         */
        public VolcanicEruption build() {
            return new VolcanicEruption(this);
        }
    }

    /**
     * The ash cloud as observed. The issue time is the data API's string, not parsed.
     */
    public static final class Observation {
        @Nullable
        public final String rawText;

        @Nullable
        public final String issueTime;

        /**
         * The cloud's outline; null when the observation has no geometry.
         */
        @Nullable
        public final List<LatLng> polygon;

        /**
         * Copies the builder's three fields, the polygon list by reference.
         */
        Observation(Builder builder) {
            this.rawText = builder.rawText;
            this.issueTime = builder.issueTime;
            this.polygon = builder.polygon;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private String rawText;
            private String issueTime;
            private List<LatLng> polygon;

            Builder() {
            }

            public Builder rawText(String rawText) {
                this.rawText = rawText;
                return this;
            }

            public Builder issueTime(String issueTime) {
                this.issueTime = issueTime;
                return this;
            }

            /**
             * Points stay in the order given, and the list is kept, not copied.
             */
            public Builder polygon(List<LatLng> polygon) {
                this.polygon = polygon;
                return this;
            }

            /**
             * Can be called again after further setter calls to make another Observation from the
             * same builder.
             */
            public Observation build() {
                return new Observation(this);
            }
        }
    }

    /**
     * The ash cloud as forecast. The valid time is the data API's string, not parsed.
     */
    public static final class Forecast {
        @Nullable
        public final String rawText;

        /**
         * Only this string marks when the forecast applies. Unlike
         * WindsAndTemperaturesAloft.Forecast, no parsed Date range is kept.
         */
        @Nullable
        public final String validTime;

        /**
         * The cloud's outline; null when the forecast has no geometry.
         */
        @Nullable
        public final List<LatLng> polygon;

        /**
         * Copies the builder's fields. The polygon list is shared with the builder, not
         * duplicated.
         */
        Forecast(Builder builder) {
            this.rawText = builder.rawText;
            this.validTime = builder.validTime;
            this.polygon = builder.polygon;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private String rawText;
            private String validTime;
            private List<LatLng> polygon;

            Builder() {
            }

            public Builder rawText(String rawText) {
                this.rawText = rawText;
                return this;
            }

            public Builder validTime(String validTime) {
                this.validTime = validTime;
                return this;
            }

            public Builder polygon(List<LatLng> polygon) {
                this.polygon = polygon;
                return this;
            }

            /**
             * Each call yields a new Forecast from the builder's current values.
             */
            public Forecast build() {
                return new Forecast(this);
            }
        }
    }
}
