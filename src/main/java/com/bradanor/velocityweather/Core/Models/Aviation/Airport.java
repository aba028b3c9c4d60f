/*
 * Holds an airport's details in one immutable object. Values are set on a Builder, then build()
 * copies them into the final fields at once. Builder's constructor is package-private, so outside
 * this package Airport.builder() is the only way to start one. Each build() makes a new Airport
 * from the builder's current values, so one builder can yield several.
 */
package com.bradanor.velocityweather.Core.Models.Aviation;

import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;
import com.google.android.gms.maps.model.LatLng;

import java.net.URL;

/**
 * An airport station with its extended details, built through Builder. Any field the data API
 * leaves out stays null, and scheduledService false.
 */
public final class Airport extends APIModel {
    @Nullable
    public final String name;

    @Nullable
    public final String identifier;

    /**
     * The position as a LatLng, null when the builder never received one.
     */
    @Nullable
    public final LatLng coordinate;

    /**
     * The elevation as a DataValue, not a bare number.
     */
    @Nullable
    public final DataValue elevation;

    /**
     * 0 large airport, 1 medium airport, 2 small airport, 3 heliport, 4 seaplane base,
     * 5 balloonport, 6 closed; null when the type is missing or unknown.
     */
    @Nullable
    public final Integer type;

    /**
     * Taken as ready-made URL objects; Airport does no parsing of its own.
     */
    @Nullable
    public final URL homePageURL;

    @Nullable
    public final URL wikiPageURL;

    @Nullable
    public final String countryCode;

    @Nullable
    public final String country;

    @Nullable
    public final String regionCode;

    @Nullable
    public final String region;

    @Nullable
    public final String continentCode;

    @Nullable
    public final String continent;

    @Nullable
    public final String municipality;

    @Nullable
    public final String city;

    @Nullable
    public final String keywords;

    @Nullable
    public final String gps;

    @Nullable
    public final String iata;

    @Nullable
    public final String local;

    /**
     * A primitive, so when the builder never sets it the value is false, not null.
     */
    public final boolean scheduledService;

    /**
     * Package-private, so instances come only from Builder.build().
     */
    Airport(Builder builder) {
        // Copies the builder's values field by field, so later calls on that builder leave this
        // Airport unchanged.
        this.name = builder.name;
        this.identifier = builder.identifier;
        this.coordinate = builder.coordinate;
        this.elevation = builder.elevation;
        this.type = builder.type;
        this.homePageURL = builder.homePageURL;
        this.wikiPageURL = builder.wikiPageURL;
        this.countryCode = builder.countryCode;
        this.country = builder.country;
        this.regionCode = builder.regionCode;
        this.region = builder.region;
        this.continentCode = builder.continentCode;
        this.continent = builder.continent;
        this.municipality = builder.municipality;
        this.city = builder.city;
        this.keywords = builder.keywords;
        this.gps = builder.gps;
        this.iata = builder.iata;
        this.local = builder.local;
        this.scheduledService = builder.scheduledService;
    }

    /**
     * Starts an empty builder, with every field null and scheduledService false.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects values in any order and any number of times, and the last call for a field wins;
     * nothing is checked or required before build().
     */
    public static final class Builder {
        private String name;
        private String identifier;
        private LatLng coordinate;
        private DataValue elevation;
        /**
         * Boxed, so it stays null until type(int) is called.
         */
        private Integer type;
        private URL homePageURL;
        private URL wikiPageURL;
        private String countryCode;
        private String country;
        private String regionCode;
        private String region;
        private String continentCode;
        private String continent;
        private String municipality;
        private String city;
        private String keywords;
        private String gps;
        private String iata;
        private String local;
        /**
         * Defaults to false, like the field it feeds.
         */
        private boolean scheduledService;

        /**
         * Package-private, so code outside this package starts through Airport.builder().
         */
        Builder() {
        }

        /**
         * Each setter stores its value and returns this builder for chaining; passing null clears
         * an earlier value.
         */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder coordinate(LatLng coordinate) {
            this.coordinate = coordinate;
            return this;
        }

        public Builder elevation(DataValue elevation) {
            this.elevation = elevation;
            return this;
        }

        /**
         * Takes an int and boxes it, so once set the type cannot be reset to null through this
         * builder.
         */
        public Builder type(int type) {
            this.type = type;
            return this;
        }

        /**
         * Stores the URL object itself; no string is converted here.
         */
        public Builder homePageURL(URL homePageURL) {
            this.homePageURL = homePageURL;
            return this;
        }

        public Builder wikiPageURL(URL wikiPageURL) {
            this.wikiPageURL = wikiPageURL;
            return this;
        }

        public Builder countryCode(String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public Builder country(String country) {
            this.country = country;
            return this;
        }

        public Builder regionCode(String regionCode) {
            this.regionCode = regionCode;
            return this;
        }

        public Builder region(String region) {
            this.region = region;
            return this;
        }

        public Builder continentCode(String continentCode) {
            this.continentCode = continentCode;
            return this;
        }

        public Builder continent(String continent) {
            this.continent = continent;
            return this;
        }

        public Builder municipality(String municipality) {
            this.municipality = municipality;
            return this;
        }

        public Builder city(String city) {
            this.city = city;
            return this;
        }

        public Builder keywords(String keywords) {
            this.keywords = keywords;
            return this;
        }

        public Builder gps(String gps) {
            this.gps = gps;
            return this;
        }

        public Builder iata(String iata) {
            this.iata = iata;
            return this;
        }

        public Builder local(String local) {
            this.local = local;
            return this;
        }

        public Builder scheduledService(boolean scheduledService) {
            this.scheduledService = scheduledService;
            return this;
        }

        /**
         * Airport.builder().name("A").type(2).build() yields name "A", type 2, all other fields
         * null and scheduledService false.
         */
        public Airport build() {
            // Passes the builder itself; the constructor reads its fields at once.
            return new Airport(this);
        }
    }
}
