/*
 * Immutable daily forecast built in two levels. A Forecast period object is built first through
 * its own builder, then day and night periods go into the DailyForecast builder together with a
 * description and the daily maximum and minimum temperatures. Each builder takes no required
 * arguments, collects values through chained setters and copies them into final fields when build
 * runs. Any part never set, including either period, stays null.
 */
package com.bradanor.velocityweather.Core;

import java.util.Date;

public final class DailyForecast {
    public final String description;
    /**
     * Null when the builder was never given a daytime period, so a nighttime-only forecast is
     * possible.
     */
    public final Forecast daytimeForecast;
    public final Forecast nighttimeForecast;
    /**
     * Daily extremes kept apart from the periods' own temperature readings; nothing ties the two
     * together.
     */
    public final DataValue temperatureMax;
    public final DataValue temperatureMin;

    /**
     * One forecast period, day or night, with its validity window and its own readings.
     */
    public static final class Forecast {
        public final String description;
        public final String text;
        /**
         * Date objects are stored by reference; Date is mutable, so changing the instance passed
         * to the builder changes this period's window.
         */
        public final Date validBegin;
        /**
         * No check that validEnd falls after validBegin.
         */
        public final Date validEnd;
        /**
         * Numeric cloud cover alongside its text form in cloudCoverText; the two are set
         * independently.
         */
        public final DataValue cloudCoverValue;
        public final String cloudCoverText;
        public final DataValue relativeHumidity;
        public final DataValue temperature;
        public final DataValue dewPoint;
        public final DataValue heatIndex;
        public final DataValue windChill;
        public final String weatherCodeValue;
        public final String weatherCodeText;
        public final DataValue windSpeed;
        public final DataValue windDirection;
        public final DataValue windGust;
        /**
         * Snow and liquid amounts and the probability are separate values, any of which may be
         * null.
         */
        public final DataValue precipitationSnow;
        public final DataValue precipitationLiquid;
        public final DataValue precipitationProbability;
        public final DataValue pressure;
        /**
         * Pressure range for the period beside the single pressure reading; all three are
         * independent and optional.
         */
        public final DataValue pressureMax;
        public final DataValue pressureMin;

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Fields mirror the period one for one and start as null.
         */
        public static final class Builder {
            private String description;
            private String text;
            private Date validBegin;
            private Date validEnd;
            private DataValue cloudCoverValue;
            private String cloudCoverText;
            private DataValue relativeHumidity;
            private DataValue temperature;
            private DataValue dewPoint;
            private DataValue heatIndex;
            private DataValue windChill;
            private String weatherCodeValue;
            private String weatherCodeText;
            private DataValue windSpeed;
            private DataValue windDirection;
            private DataValue windGust;
            private DataValue precipitationSnow;
            private DataValue precipitationLiquid;
            private DataValue precipitationProbability;
            private DataValue pressure;
            private DataValue pressureMax;
            private DataValue pressureMin;

            private Builder() {
            }

            public Builder description(String val) {description = val; return this;}
            public Builder text(String val) {text = val; return this;}
            public Builder validBegin(Date val) {validBegin = val; return this;}
            public Builder validEnd(Date val) {validEnd = val; return this;}
            public Builder cloudCoverValue(DataValue val) {cloudCoverValue = val; return this;}
            public Builder cloudCoverText(String val) {cloudCoverText = val; return this;}
            public Builder relativeHumidity(DataValue val) {relativeHumidity = val; return this;}
            public Builder temperature(DataValue val) {temperature = val; return this;}
            public Builder dewPoint(DataValue val) {dewPoint = val; return this;}
            public Builder heatIndex(DataValue val) {heatIndex = val; return this;}
            public Builder windChill(DataValue val) {windChill = val; return this;}
            public Builder weatherCodeValue(String val) {weatherCodeValue = val; return this;}
            public Builder weatherCodeText(String val) {weatherCodeText = val; return this;}
            public Builder windSpeed(DataValue val) {windSpeed = val; return this;}
            public Builder windDirection(DataValue val) {windDirection = val; return this;}
            public Builder windGust(DataValue val) {windGust = val; return this;}
            public Builder precipitationSnow(DataValue val) {precipitationSnow = val; return this;}
            public Builder precipitationLiquid(DataValue val) {precipitationLiquid = val; return this;}
            public Builder precipitationProbability(DataValue val) {precipitationProbability = val; return this;}
            public Builder pressure(DataValue val) {pressure = val; return this;}
            public Builder pressureMax(DataValue val) {pressureMax = val; return this;}
            public Builder pressureMin(DataValue val) {pressureMin = val; return this;}

            /**
             * Each call creates a new period, so the same builder can be reused for a second
             * period after changing some values.
             */
            public Forecast build() {
                return new Forecast(this);
            }
        }

        /**
         * Copies all builder fields with no validation.
         */
        private Forecast(Builder builder) {
            description = builder.description;
            text = builder.text;
            validBegin = builder.validBegin;
            validEnd = builder.validEnd;
            cloudCoverValue = builder.cloudCoverValue;
            cloudCoverText = builder.cloudCoverText;
            relativeHumidity = builder.relativeHumidity;
            temperature = builder.temperature;
            dewPoint = builder.dewPoint;
            heatIndex = builder.heatIndex;
            windChill = builder.windChill;
            weatherCodeValue = builder.weatherCodeValue;
            weatherCodeText = builder.weatherCodeText;
            windSpeed = builder.windSpeed;
            windDirection = builder.windDirection;
            windGust = builder.windGust;
            precipitationSnow = builder.precipitationSnow;
            precipitationLiquid = builder.precipitationLiquid;
            precipitationProbability = builder.precipitationProbability;
            pressure = builder.pressure;
            pressureMax = builder.pressureMax;
            pressureMin = builder.pressureMin;
        }
    }

    /**
     * Starts an empty daily builder; the periods must be built first and then passed in.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String description;
        private Forecast daytimeForecast;
        private Forecast nighttimeForecast;
        private DataValue temperatureMax;
        private DataValue temperatureMin;

        private Builder() {
        }

        public Builder description(String val) {description = val; return this;}
        /**
         * Takes an already built period; the same Forecast may be passed as both day and night.
         */
        public Builder daytimeForecast(Forecast val) {daytimeForecast = val; return this;}
        public Builder nighttimeForecast(Forecast val) {nighttimeForecast = val; return this;}
        public Builder temperatureMax(DataValue val) {temperatureMax = val; return this;}
        public Builder temperatureMin(DataValue val) {temperatureMin = val; return this;}

        /**
         * Creates a new daily forecast holding the current references, so the periods are shared,
         * not copied.
         */
        public DailyForecast build() {
            return new DailyForecast(this);
        }
    }

    /**
     * Copies the five values into final fields.
     */
    private DailyForecast(Builder builder) {
        description = builder.description;
        daytimeForecast = builder.daytimeForecast;
        nighttimeForecast = builder.nighttimeForecast;
        temperatureMax = builder.temperatureMax;
        temperatureMin = builder.temperatureMin;
    }
}
