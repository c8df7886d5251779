/*
 * Immutable buoy observation built through a builder. Coordinate and identifier are required when
 * the builder is created, while the name and the DataValue readings are optional chained setters
 * whose values build copies into final fields. Readings never set stay null rather than holding a
 * DataValue with NaN.
 */
package com.bradanor.velocityweather.Core;

import com.google.android.gms.maps.model.LatLng;

public final class Buoy {
    /**
     * Required and fixed by builder(...); not checked for null.
     */
    public final LatLng coordinate;
    public final String identifier;
    /**
     * Optional display name, null unless set.
     */
    public final String name;
    public final DataValue elevation;
    public final DataValue temperature;
    public final DataValue dewPoint;
    public final DataValue heatIndex;
    public final DataValue windChill;
    public final DataValue pressure;
    public final DataValue windSpeed;
    public final DataValue windDirection;
    public final DataValue windGust;
    public final DataValue waveHeight;
    public final DataValue waveDomPeriod;
    public final DataValue waterTemperature;
    public final DataValue relativeHumidity;
    public final DataValue tide;

    /**
     * The only way to start a buoy; coordinate and identifier cannot be changed afterwards.
     */
    public static Builder builder(LatLng coordinate, String identifier) {
        return new Builder(coordinate, identifier);
    }

    public static final class Builder {
        private final LatLng coordinate;
        private final String identifier;
        private String name;
        private DataValue elevation;
        private DataValue temperature;
        private DataValue dewPoint;
        private DataValue heatIndex;
        private DataValue windChill;
        private DataValue pressure;
        private DataValue windSpeed;
        private DataValue windDirection;
        private DataValue windGust;
        private DataValue waveHeight;
        private DataValue waveDomPeriod;
        private DataValue waterTemperature;
        private DataValue relativeHumidity;
        private DataValue tide;

        private Builder(LatLng coordinate, String identifier) {
            this.coordinate = coordinate;
            this.identifier = identifier;
        }

        /**
         * Setters return the same builder so calls chain; calling one twice keeps the last value.
         */
        public Builder name(String val) {name = val; return this;}
        public Builder elevation(DataValue val) {elevation = val; return this;}
        public Builder temperature(DataValue val) {temperature = val; return this;}
        public Builder dewPoint(DataValue val) {dewPoint = val; return this;}
        public Builder heatIndex(DataValue val) {heatIndex = val; return this;}
        public Builder windChill(DataValue val) {windChill = val; return this;}
        public Builder pressure(DataValue val) {pressure = val; return this;}
        public Builder windSpeed(DataValue val) {windSpeed = val; return this;}
        public Builder windDirection(DataValue val) {windDirection = val; return this;}
        public Builder windGust(DataValue val) {windGust = val; return this;}
        public Builder waveHeight(DataValue val) {waveHeight = val; return this;}
        public Builder waveDomPeriod(DataValue val) {waveDomPeriod = val; return this;}
        public Builder waterTemperature(DataValue val) {waterTemperature = val; return this;}
        public Builder relativeHumidity(DataValue val) {relativeHumidity = val; return this;}
        public Builder tide(DataValue val) {tide = val; return this;}

        /**
         * Each call builds a new buoy from the builder's current values, so later setter calls do
         * not alter a buoy already built.
         */
        public Buoy build() {
            return new Buoy(this);
        }
    }

    /**
     * A new reading needs a final field, a builder field, a setter and a line here. The compiler
     * flags a final field left unassigned, but not a builder setter whose value is never copied.
     */
    private Buoy(Builder builder) {
        coordinate = builder.coordinate;
        identifier = builder.identifier;
        name = builder.name;
        elevation = builder.elevation;
        temperature = builder.temperature;
        dewPoint = builder.dewPoint;
        heatIndex = builder.heatIndex;
        windChill = builder.windChill;
        pressure = builder.pressure;
        windSpeed = builder.windSpeed;
        windDirection = builder.windDirection;
        windGust = builder.windGust;
        waveHeight = builder.waveHeight;
        waveDomPeriod = builder.waveDomPeriod;
        waterTemperature = builder.waterTemperature;
        relativeHumidity = builder.relativeHumidity;
        tide = builder.tide;
    }
}
