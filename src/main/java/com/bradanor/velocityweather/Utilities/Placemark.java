/*
 * Immutable description of a place at a coordinate, made only through its builder. The coordinate
 * is fixed when the builder is created. Every other field is optional and stays null, or 0 for
 * population and rank, when its setter is never called.
 */
package com.bradanor.velocityweather.Utilities;

import com.google.android.gms.maps.model.LatLng;

public final class Placemark {
    public final LatLng coordinate;
    public final String country;
    public final String state;
    public final String city;
    public final String regionCode;
    public final String region;
    public final String countryCode;
    public final String countyCode;
    public final String county;
    public final int population;
    public final int rank;

    public static Builder builder(LatLng coordinate) {
        return new Builder(coordinate);
    }

    public static final class Builder {
        private final LatLng coordinate;
        private String country;
        private String state;
        private String city;
        private String regionCode;
        private String region;
        private String countryCode;
        private String countyCode;
        private String county;
        private int population;
        private int rank;

        private Builder(LatLng coordinate) {
            this.coordinate = coordinate;
        }

        /**
         * Each setter overwrites the previous value and returns the same builder, so calls can be
         * chained in any order.
         */
        public Builder country(String val) {country = val; return this;}
        public Builder state(String val) {state = val; return this;}
        public Builder city(String val) {city = val; return this;}
        public Builder regionCode(String val) {regionCode = val; return this;}
        public Builder region(String val) {region = val; return this;}
        public Builder countryCode(String val) {countryCode = val; return this;}
        public Builder countyCode(String val) {countyCode = val; return this;}
        public Builder county(String val) {county = val; return this;}
        public Builder population(int val) {population = val; return this;}
        public Builder rank(int val) {rank = val; return this;}

        public Placemark build() {
            // The constructor copies each builder field, so a builder can be reused: setters
            // called after build affect only placemarks built afterwards.
            return new Placemark(this);
        }
    }

    /**
     * Private, so build is the only way in; coordinate is whatever the builder got, with no null
     * check.
     */
    private Placemark(Builder builder) {
        coordinate = builder.coordinate;
        country = builder.country;
        state = builder.state;
        city = builder.city;
        regionCode = builder.regionCode;
        region = builder.region;
        countryCode = builder.countryCode;
        countyCode = builder.countyCode;
        county = builder.county;
        population = builder.population;
        rank = builder.rank;
    }
}
