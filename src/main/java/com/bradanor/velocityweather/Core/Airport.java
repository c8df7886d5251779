/*
 * Describes one airport as an immutable value: callers chain setters on the Builder from builder()
 * and call build(), whose private constructor copies each builder field into a public final field.
 * No field is required or checked, so any field left unset is null, false for scheduledService, or
 * 0 for type. Type is an int code from the constant group below, labelled with the Type marker
 * annotation.
 */
package com.bradanor.velocityweather.Core;

import com.google.android.gms.maps.model.LatLng;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URL;

public final class Airport {

    /**
     * SOURCE retention and no members: the annotation is dropped at compile time and does not
     * restrict which int values type(int) accepts.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {};

    /**
     * Codes run 0 to 6 in declaration order; an unset type reads as 0, so an airport built without
     * calling type(...) is reported as LARGE.
     */
    public static final int LARGE = 0;
    public static final int MEDIUM = 1;
    public static final int SMALL = 2;
    public static final int HELIPORT = 3;
    public static final int SEAPLANEBASE = 4;
    public static final int BALLOONBASE = 5;
    public static final int CLOSED = 6;

    public final String identifier;
    public final String name;
    public final int type;
    public final LatLng coordinate;
    public final DataValue elevation;
    public final boolean scheduledService;

    /**
     * Both URLs are taken as already-built java.net.URL objects, so handling of malformed
     * addresses happens before the builder is called.
     */
    public final URL homePageURL;
    public final URL wikiPageURL;

    /**
     * The location and code strings are stored exactly as given, with no trimming, case change or
     * validation, and each may be null.
     */
    public final String country;
    public final String countryCode;
    public final String region;
    public final String regionCode;
    public final String municipality;
    public final String continent;
    public final String continentCode;
    public final String city;
    public final String keywords;
    public final String gps;
    public final String iata;
    public final String local;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter assigns one field and returns the same builder, so calls chain in any order and
     * a later call for a field overwrites an earlier one.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static final class Builder {
        private String identifier;
        private String name;
        private int type;
        private LatLng coordinate;
        private DataValue elevation;
        private URL homePageURL;
        private URL wikiPageURL;
        private String country;
        private String countryCode;
        private String region;
        private String regionCode;
        private String municipality;
        private String continent;
        private String continentCode;
        private String city;
        private String keywords;
        private String gps;
        private String iata;
        private String local;
        private boolean scheduledService;

        public Builder identifier(String val) {identifier = val; return this;}
        public Builder name(String val) {name = val; return this;}
        public Builder type(@Type int val) {type = val; return this;}
        public Builder coordinate(LatLng val) {coordinate = val; return this;}
        public Builder elevation(DataValue val) {elevation = val; return this;}
        public Builder homePageURL(URL val) {homePageURL = val; return this;}
        public Builder wikiPageURL(URL val) {wikiPageURL = val; return this;}
        public Builder country(String val) {country= val; return this;}
        public Builder countryCode(String val) {countryCode = val; return this;}
        public Builder region(String val) {region = val; return this;}
        public Builder regionCode(String val) {regionCode = val; return this;}
        public Builder city(String val) {city = val; return this;}
        public Builder keywords(String val) {keywords = val; return this;}
        public Builder municipality(String val) {municipality = val; return this;}
        public Builder continent(String val) {continent = val; return this;}
        public Builder continentCode(String val) {continentCode = val; return this;}
        public Builder gps(String val) {gps = val; return this;}
        public Builder iata(String val) {iata = val; return this;}
        public Builder local(String val) {local = val; return this;}
        public Builder scheduledService(boolean val) {scheduledService = val; return this;}

        /**
         * Every call creates a new Airport from the builder's current state; the builder stays
         * usable and unchanged afterwards.
         */
        public Airport build() {
            return new Airport(this);
        }
    }

    /**
     * Private, so the only way to obtain an Airport is through Builder.build().
     */
    private Airport(Builder builder) {
        identifier = builder.identifier;
        name = builder.name;
        type = builder.type;
        coordinate = builder.coordinate;
        elevation = builder.elevation;
        
        homePageURL = builder.homePageURL;
        wikiPageURL = builder.wikiPageURL;
        
        country = builder.country;
        countryCode = builder.countryCode;
        region = builder.region;
        regionCode = builder.regionCode;
        municipality = builder.municipality;
        continent = builder.continent;
        continentCode = builder.continentCode;
        city = builder.city;
        keywords = builder.keywords;
        gps = builder.gps;
        iata = builder.iata;
        local = builder.local;
        scheduledService = builder.scheduledService;
    }
}
