/*
 * Immutable current-conditions record built through a no-argument builder. Every field is
 * optional, set by chained setters, and copied into final fields by build. The raw METAR text sits
 * beside the decoded values, and the station is attached as a single Station object. Unset fields
 * take Java defaults, so daylight reads false and flightCategory reads 0 when the data never
 * supplied them.
 */
package com.bradanor.velocityweather.Core;

public final class Condition {
    public final String cloudCoverText;
    public final DataValue cloudCover;
    /**
     * False both when night was reported and when the value was never set.
     */
    public final boolean daylight;
    /**
     * Kept as the string received, not parsed into a date.
     */
    public final String issueTime;
    public final String rawMetar;
    public final DataValue pressure;
    public final DataValue cloudCeiling;
    public final DataValue relativeHumidity;
    public final DataValue temperature;
    public final DataValue dewPoint;
    public final DataValue heatIndex;
    public final DataValue windChill;
    public final DataValue visibility;
    /**
     * Category as an int code; 0 when never set.
     */
    public final int flightCategory;
    /**
     * Code and its text come as two separate strings with no check that they agree.
     */
    public final String weatherCodeValue;
    public final String weatherCodeText;
    public final DataValue windSpeed;
    public final DataValue windDirection;
    public final DataValue windGust;
    /**
     * Holds the Station reference given to the builder, shared rather than copied.
     */
    public final Station station;

    /**
     * No required arguments, so a condition built straight away has every object field null.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String cloudCoverText;
        private DataValue cloudCover;
        private boolean daylight;
        private String issueTime;
        private String rawMetar;
        private DataValue pressure;
        private DataValue cloudCeiling;
        private DataValue relativeHumidity;
        private DataValue temperature;
        private DataValue dewPoint;
        private DataValue heatIndex;
        private DataValue windChill;
        private DataValue visibility;
        private int flightCategory;
        private String weatherCodeValue;
        private String weatherCodeText;
        private DataValue windSpeed;
        private DataValue windDirection;
        private DataValue windGust;
        private Station station;

        private Builder() {
        }

        public Builder cloudCoverText(String val) {cloudCoverText = val; return this;}
        public Builder cloudCover(DataValue val) {cloudCover = val; return this;}
        /**
         * Must be called with true for daytime data, because the default is false.
         */
        public Builder daylight(boolean val) {daylight = val; return this;}
        public Builder issueTime(String val) {issueTime = val; return this;}
        public Builder rawMetar(String val) {rawMetar = val; return this;}
        public Builder pressure(DataValue val) {pressure = val; return this;}
        public Builder cloudCeiling(DataValue val) {cloudCeiling = val; return this;}
        public Builder relativeHumidity(DataValue val) {relativeHumidity = val; return this;}
        public Builder temperature(DataValue val) {temperature = val; return this;}
        public Builder dewPoint(DataValue val) {dewPoint = val; return this;}
        public Builder heatIndex(DataValue val) {heatIndex = val; return this;}
        public Builder windChill(DataValue val) {windChill = val; return this;}
        public Builder visibility(DataValue val) {visibility = val; return this;}
        public Builder flightCategory(int val) {flightCategory = val; return this;}
        public Builder weatherCodeValue(String val) {weatherCodeValue = val; return this;}
        public Builder weatherCodeText(String val) {weatherCodeText = val; return this;}
        public Builder windSpeed(DataValue val) {windSpeed = val; return this;}
        public Builder windDirection(DataValue val) {windDirection = val; return this;}
        public Builder windGust(DataValue val) {windGust = val; return this;}
        public Builder station(Station val) {station = val; return this;}

        /**
         * Each call creates a new condition from the current builder state; the builder can keep
         * being changed and built again.
         */
        public Condition build() {
            return new Condition(this);
        }
    }

    /**
     * Field-by-field copy with no checks; a field added to the builder must also be copied here to
     * reach the condition.
     */
    private Condition(Builder builder) {
        cloudCoverText = builder.cloudCoverText;
        cloudCover = builder.cloudCover;
        daylight = builder.daylight;
        issueTime = builder.issueTime;
        rawMetar = builder.rawMetar;
        pressure = builder.pressure;
        cloudCeiling = builder.cloudCeiling;
        relativeHumidity = builder.relativeHumidity;
        temperature = builder.temperature;
        dewPoint = builder.dewPoint;
        heatIndex = builder.heatIndex;
        windChill = builder.windChill;
        visibility = builder.visibility;
        flightCategory = builder.flightCategory;
        weatherCodeValue = builder.weatherCodeValue;
        weatherCodeText = builder.weatherCodeText;
        windSpeed = builder.windSpeed;
        windDirection = builder.windDirection;
        windGust = builder.windGust;
        station = builder.station;
    }
}
