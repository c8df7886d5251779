/*
 * Holds the conditions for one forecast hour as public final fields filled from a chained Builder.
 * Most measurements are DataValue objects, while cloud cover and weather code also come as text,
 * and weatherCodeValue is kept as a string rather than a number. No field is required or checked,
 * so any value not set stays null and daylight stays false. Unlike the other value classes here
 * this one is not final and its constructor is package-private, so code in the same package,
 * subclasses included, can construct it directly from a Builder.
 */
package com.bradanor.velocityweather.Core;

import java.util.Date;

public class HourlyForecast {

    /**
     * daylight is a primitive, so an unset value cannot be told apart from an explicit false.
     */
    public final boolean daylight;
    /**
     * Marks the start of the hour; the Date is kept by reference, so changing it after build also
     * changes this forecast.
     */
    public final Date validBegin;

    public final DataValue temperature;
    public final DataValue dewPoint;
    public final DataValue heatIndex;
    public final DataValue windChill;
    /**
     * Cloud cover comes both as text and as a DataValue; the two are set independently and nothing
     * keeps them consistent.
     */
    public final String cloudCoverText;
    public final DataValue cloudCoverValue;
    /**
     * Weather code text and value are likewise independent strings.
     */
    public final String weatherCodeText;
    public final String weatherCodeValue;
    public final DataValue relativeHumidity;
    public final DataValue precipitationProbability;
    public final DataValue windSpeed;
    public final DataValue windDirection;
    public final DataValue windGust;
    public final DataValue pressure; // Yes this can be null

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final class Builder {
        private boolean daylight;
        private Date validBegin;

        private DataValue temperature;
        private DataValue dewPoint;
        private DataValue heatIndex;
        private DataValue windChill;
        private String cloudCoverText;
        private DataValue cloudCoverValue;
        private String weatherCodeText;
        private String weatherCodeValue;
        private DataValue relativeHumidity;
        private DataValue precipitationProbability;
        private DataValue windSpeed;
        private DataValue windDirection;
        private DataValue windGust;
        private DataValue pressure; // Yes this can be null

        /**
         * Each setter assigns one field and returns this builder; calling one twice keeps the last
         * value.
         */
        public Builder daylight(boolean val) {daylight = val; return this;}
        public Builder validBegin(Date val) {validBegin = val; return this;}
        public Builder temperature(DataValue val) {temperature = val; return this;}
        public Builder dewPoint(DataValue val) {dewPoint = val; return this;}
        public Builder heatIndex(DataValue val) {heatIndex = val; return this;}
        public Builder windChill(DataValue val) {windChill = val; return this;}
        public Builder cloudCoverText(String val) {cloudCoverText = val; return this;}
        public Builder cloudCoverValue(DataValue val) {cloudCoverValue = val; return this;}
        public Builder weatherCodeText(String val) {weatherCodeText = val; return this;}
        public Builder weatherCodeValue(String val) {weatherCodeValue = val; return this;}
        public Builder relativeHumidity(DataValue val) {relativeHumidity = val; return this;}
        public Builder precipitationProbability(DataValue val) {precipitationProbability = val; return this;}
        public Builder windSpeed(DataValue val) {windSpeed = val; return this;}
        public Builder windDirection(DataValue val) {windDirection = val; return this;}
        public Builder windGust(DataValue val) {windGust = val; return this;}
        public Builder pressure(DataValue val) {pressure = val; return this;}

        public HourlyForecast build() {
            return new HourlyForecast(this);
        }
    }

    /**
     * Copies each builder field in turn with no defaults applied, so a null in the builder stays
     * null here.
     */
    HourlyForecast(Builder builder) {
        daylight = builder.daylight;
        validBegin = builder.validBegin;

        temperature = builder.temperature;
        dewPoint = builder.dewPoint;
        heatIndex = builder.heatIndex;
        windChill = builder.windChill;
        cloudCoverText = builder.cloudCoverText;
        cloudCoverValue = builder.cloudCoverValue;
        weatherCodeText = builder.weatherCodeText;
        weatherCodeValue = builder.weatherCodeValue;
        relativeHumidity = builder.relativeHumidity;
        precipitationProbability = builder.precipitationProbability;
        windSpeed = builder.windSpeed;
        windDirection = builder.windDirection;
        windGust = builder.windGust;
        pressure = builder.pressure;
    }
}
