/*
 * Models a chart region as a tree of three immutable levels: SIGWX holds its FlightLevel bands,
 * and each FlightLevel holds Forecast charts. Each level has its own nested Builder, so inside
 * FlightLevel and Forecast the name Builder means their own builder, not the outer one. Objects
 * are built bottom-up, since each level takes finished objects of the level below.
 */
package com.bradanor.velocityweather.Core.Models.Aviation;

import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.APIModel;

import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * A significant weather (SIGWX) chart region with its flight levels, built through Builder. Any
 * field the data API leaves out stays null.
 */
public final class SIGWX extends APIModel {
    @Nullable
    public final String icaoCode;

    @Nullable
    public final String name;

    @Nullable
    public final String abbreviatedName;

    /**
     * Holds the list passed to the builder, not a copy, so changing that list later changes this
     * object's bands.
     */
    @Nullable
    public final List<FlightLevel> flightLevels;

    /**
     * Package-private, so instances come only from Builder.build().
     */
    SIGWX(Builder builder) {
        this.icaoCode = builder.icaoCode;
        this.name = builder.name;
        this.abbreviatedName = builder.abbreviatedName;
        this.flightLevels = builder.flightLevels;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter returns this builder; setting a field twice keeps the last value, and nothing is
     * required before build().
     */
    public static final class Builder {
        private String icaoCode;
        private String name;
        private String abbreviatedName;
        private List<FlightLevel> flightLevels;

        Builder() {
        }

        public Builder icaoCode(String icaoCode) {
            this.icaoCode = icaoCode;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder abbreviatedName(String abbreviatedName) {
            this.abbreviatedName = abbreviatedName;
            return this;
        }

        /**
         * Stores the list as given; it is neither copied nor checked for null items.
         */
        public Builder flightLevels(List<FlightLevel> flightLevels) {
            this.flightLevels = flightLevels;
            return this;
        }

        public SIGWX build() {
            return new SIGWX(this);
        }
    }

    /**
     * A band of flight levels, from min to max, with its colour and monochrome chart forecasts.
     */
    public static final class FlightLevel {
        /**
         * Unlike SIGWX, this class does not extend APIModel.
         */
        @Nullable
        public final String name;

        /**
         * Plain ints, so a bound the builder never sets reads 0; nothing here checks that min is
         * at most max.
         */
        public final int min;

        public final int max;

        /**
         * Two separate lists, one per chart style; either may be null while the other is set.
         */
        @Nullable
        public final List<Forecast> colorForecasts;

        @Nullable
        public final List<Forecast> monochromeForecasts;

        /**
         * Reads FlightLevel.Builder, the nested one, so its values fill this level's final fields.
         */
        FlightLevel(Builder builder) {
            this.name = builder.name;
            this.min = builder.min;
            this.max = builder.max;
            this.colorForecasts = builder.colorForecasts;
            this.monochromeForecasts = builder.monochromeForecasts;
        }

        /**
         * Starts an empty builder, with null name and lists and min and max at 0.
         */
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private String name;
            private int min;
            private int max;
            private List<Forecast> colorForecasts;
            private List<Forecast> monochromeForecasts;

            Builder() {
            }

            public Builder name(String name) {
                this.name = name;
                return this;
            }

            public Builder min(int min) {
                this.min = min;
                return this;
            }

            public Builder max(int max) {
                this.max = max;
                return this;
            }

            public Builder colorForecasts(List<Forecast> colorForecasts) {
                this.colorForecasts = colorForecasts;
                return this;
            }

            public Builder monochromeForecasts(List<Forecast> monochromeForecasts) {
                this.monochromeForecasts = monochromeForecasts;
                return this;
            }

            /**
             * FlightLevel.builder().min(100).max(240).build() gives min 100, max 240, and null
             * name and lists.
             */
            public FlightLevel build() {
                return new FlightLevel(this);
            }
        }

        /**
         * One chart image, with the times it was issued and is valid for.
         */
        public static final class Forecast {
            /**
             * The issue and valid times are separate Dates; either may be missing while the other
             * is present.
             */
            @Nullable
            public final Date issueTime;

            @Nullable
            public final Date validTime;

            /**
             * The chart image as a ready URL object.
             */
            @Nullable
            public final URL imageUrl;

            Forecast(Builder builder) {
                this.issueTime = builder.issueTime;
                this.validTime = builder.validTime;
                this.imageUrl = builder.imageUrl;
            }

            public static Builder builder() {
                return new Builder();
            }

            public static final class Builder {
                private Date issueTime;
                private Date validTime;
                private URL imageUrl;

                /**
                 * Package-private like the other builders, so outside code starts from
                 * Forecast.builder().
                 */
                Builder() {
                }

                public Builder issueTime(Date issueTime) {
                    this.issueTime = issueTime;
                    return this;
                }

                public Builder validTime(Date validTime) {
                    this.validTime = validTime;
                    return this;
                }

                public Builder imageUrl(URL imageUrl) {
                    this.imageUrl = imageUrl;
                    return this;
                }

                /**
                 * Each call makes a new Forecast from the current values, so one builder can yield
                 * several.
                 */
                public Forecast build() {
                    return new Forecast(this);
                }
            }
        }
    }
}
