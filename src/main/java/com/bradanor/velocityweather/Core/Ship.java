/*
 * Holds one ship observation at a coordinate. It carries an issue time, DataValue measurements for
 * temperature, dew point, pressure, wind, waves, water temperature and visibility, and a pressure
 * tendency held as a plain double. builder() requires the coordinate, and every other field is
 * optional and set through chained setters. build() copies them into final fields.
 */
package com.bradanor.velocityweather.Core;

import java.util.Date;
import com.google.android.gms.maps.model.LatLng;

public final class Ship {
    public final LatLng coordinate;
    public final Date issueTime;
    public final DataValue temperature;
    public final DataValue dewPoint;
    public final DataValue pressure;
    /**
     * A primitive double, so an unset tendency reads as 0.0 and cannot be told apart from a
     * reported zero. The DataValue fields, by contrast, stay null when unset and so show their
     * absence.
     */
    public final double pressureTendency;
    public final DataValue windSpeed;
    public final DataValue windDirection;
    public final DataValue waveHeight;
    public final DataValue waveDomPeriod;
    public final DataValue waterTemperature;
    public final DataValue visibility;

    public static Builder builder(LatLng coordinate) {
        return new Builder(coordinate);
    }

    public static final class Builder {
        private final LatLng coordinate;
        private Date issueTime;
        private DataValue temperature;
        private DataValue dewPoint;
        private DataValue pressure;
        private double pressureTendency;
        private DataValue windSpeed;
        private DataValue windDirection;
        private DataValue waveHeight;
        private DataValue waveDomPeriod;
        private DataValue waterTemperature;
        private DataValue visibility;

        /**
         * Only the coordinate is fixed here, and it is not checked for null.
         */
        private Builder(LatLng coordinate) {
            this.coordinate = coordinate;
        }

        public Builder issueTime(Date val) {issueTime = val; return this;}
        public Builder temperature(DataValue val) {temperature = val; return this;}
        public Builder dewPoint(DataValue val) {dewPoint = val; return this;}
        public Builder pressure(DataValue val) {pressure = val; return this;}
        public Builder pressureTendency(double val) {pressureTendency = val; return this;}
        public Builder windSpeed(DataValue val) {windSpeed = val; return this;}
        public Builder windDirection(DataValue val) {windDirection = val; return this;}
        public Builder waveHeight(DataValue val) {waveHeight = val; return this;}
        public Builder waveDomPeriod(DataValue val) {waveDomPeriod = val; return this;}
        public Builder waterTemperature(DataValue val) {waterTemperature = val; return this;}
        public Builder visibility(DataValue val) {visibility = val; return this;}

        /**
         * Each call creates a separate Ship from the builder's values at that moment. One builder
         * can therefore produce several observations that differ only in the fields changed
         * between calls.
         */
        public Ship build() {
            return new Ship(this);
        }
    }

    private Ship(Builder builder) {
        coordinate = builder.coordinate;
        issueTime = builder.issueTime;
        temperature = builder.temperature;
        dewPoint = builder.dewPoint;
        pressure = builder.pressure;
        pressureTendency = builder.pressureTendency;
        windSpeed = builder.windSpeed;
        windDirection = builder.windDirection;
        waveHeight = builder.waveHeight;
        waveDomPeriod = builder.waveDomPeriod;
        waterTemperature = builder.waterTemperature;
        visibility = builder.visibility;
    }
}
