/*
 * Immutable aircraft report assembled through builders. The coordinate and identifier are fixed
 * when the outer builder is created, every other field is set by chained setters, and build hands
 * the builder to a private constructor that copies each value into a final field. Icing, sky and
 * turbulence layers follow the same pattern with their int type as the only required value, and
 * finished layers are passed in as lists. Any field never set keeps the Java default: null for
 * objects and lists, 0 for ints.
 */
package com.bradanor.velocityweather.Core;

import com.google.android.gms.maps.model.LatLng;
import java.util.List;

public final class AircraftReport {
    public final LatLng coordinate;
    public final String identifier;
    /**
     * Code value stored as an int; it reads 0 both when set to 0 and when never set.
     */
    public final int reportType;
    /**
     * The list reference from the builder is kept as is, not copied, so adding to that list after
     * build changes what this report holds.
     */
    public final List<TurbulenceCondition> turbulenceConditions;
    public final List<IcingCondition> icingConditions;
    public final List<SkyCondition> skyConditions;
    public final DataValue elevation;
    public final String weatherEncoded;
    public final String weatherDecoded;
    public final String rawText;
    public final DataValue temperature;
    public final DataValue windSpeed;
    public final DataValue windDirection;
    public final DataValue windVerticalGust;
    /**
     * Defaults to 0 when the builder never sets it.
     */
    public final int flightLevel;

    /**
     * One icing layer between base and top, both optional DataValues that stay null if unset.
     */
    public static final class IcingCondition {
        public final int type;
        public final DataValue base;
        public final DataValue top;
        public final int intensity;

        public static Builder builder(int type) {
            return new Builder(type);
        }

        /**
         * Type is fixed at construction. Base, top and intensity may be set in any order and
         * repeated, and the last call wins.
         */
        public static final class Builder {
            private final int type;
            private DataValue base;
            private DataValue top;
            private int intensity;

            private Builder(int type) {
                this.type = type;
            }

            public Builder base(DataValue val) {base = val; return this;}
            public Builder top(DataValue val) {top = val; return this;}
            public Builder intensity(int val) {intensity = val; return this;}

            /**
             * Each call returns a new layer from the current values, so one builder can produce
             * several layers that share its settings.
             */
            public IcingCondition build() {
                return new IcingCondition(this);
            }
        }

        private IcingCondition(Builder builder) {
            type = builder.type;
            base = builder.base;
            top = builder.top;
            intensity = builder.intensity;
        }
    }

    /**
     * Sky layer, shaped like the icing layer but with no intensity.
     */
    public static final class SkyCondition {
        public final int type;
        public final DataValue base;
        public final DataValue top;

        public static Builder builder(int type) {
            return new Builder(type);
        }

        public static final class Builder {
            private final int type;
            private DataValue base;
            private DataValue top;

            private Builder(int type) {
                this.type = type;
            }

            public Builder base(DataValue val) {base = val; return this;}
            public Builder top(DataValue val) {top = val; return this;}

            public SkyCondition build() {
                return new SkyCondition(this);
            }
        }

        private SkyCondition(Builder builder) {
            type = builder.type;
            base = builder.base;
            top = builder.top;
        }
    }

    /**
     * Turbulence layer that adds frequency and intensity ints, both 0 unless set.
     */
    public static final class TurbulenceCondition {
        public final int type;
        public final DataValue base;
        public final DataValue top;
        public final int frequency;
        public final int intensity;

        public static Builder builder(int type) {
            return new Builder(type);
        }

        public static final class Builder {
            private final int type;
            private DataValue base;
            private DataValue top;
            private int frequency;
            private int intensity;

            private Builder(int type) {
                this.type = type;
            }

            public Builder base(DataValue val) {base = val; return this;}
            public Builder top(DataValue val) {top = val; return this;}
            public Builder frequency(int val) {frequency = val; return this;}
            public Builder intensity(int val) {intensity = val; return this;}

            public TurbulenceCondition build() {
                return new TurbulenceCondition(this);
            }
        }

        private TurbulenceCondition(Builder builder) {
            type = builder.type;
            base = builder.base;
            top = builder.top;
            frequency = builder.frequency;
            intensity = builder.intensity;
        }
    }

    /**
     * Coordinate and identifier are taken here and cannot be changed on the builder afterwards;
     * neither is checked for null.
     */
    public static Builder builder(LatLng coordinate, String identifier) {
        return new Builder(coordinate, identifier);
    }

    public static final class Builder {
        private final LatLng coordinate;
        private final String identifier;
        private int reportType;
        private List<TurbulenceCondition> turbulenceConditions;
        private List<IcingCondition> icingConditions;
        private List<SkyCondition> skyConditions;
        private DataValue elevation;
        private String weatherEncoded;
        private String weatherDecoded;
        private String rawText;
        private DataValue temperature;
        private DataValue windSpeed;
        private DataValue windDirection;
        private DataValue windVerticalGust;
        private int flightLevel;

        private Builder(LatLng coordinate, String identifier) {
            this.coordinate = coordinate;
            this.identifier = identifier;
        }

        public Builder reportType(int val) {reportType = val; return this;}
        /**
         * Stores the caller's list itself. The layer objects have only final fields, but the list
         * is shared with whoever passed it.
         */
        public Builder turbulenceConditions(List<TurbulenceCondition> val) {turbulenceConditions = val; return this;}
        public Builder icingConditions(List<IcingCondition> val) {icingConditions = val; return this;}
        public Builder skyConditions(List<SkyCondition> val) {skyConditions = val; return this;}
        public Builder elevation(DataValue val) {elevation = val; return this;}
        public Builder weatherEncoded(String val) {weatherEncoded = val; return this;}
        public Builder weatherDecoded(String val) {weatherDecoded = val; return this;}
        public Builder rawText(String val) {rawText = val; return this;}
        public Builder temperature(DataValue val) {temperature = val; return this;}
        public Builder windSpeed(DataValue val) {windSpeed = val; return this;}
        public Builder windDirection(DataValue val) {windDirection = val; return this;}
        public Builder windVerticalGust(DataValue val) {windVerticalGust = val; return this;}
        public Builder flightLevel(int val) {flightLevel = val; return this;}

        /**
         * Can be called more than once; every report built from the same builder shares the same
         * list objects.
         */
        public AircraftReport build() {
            return new AircraftReport(this);
        }
    }

    /**
     * Plain field-by-field copy with no validation, so a report may have null lists or null values
     * wherever the builder left them.
     */
    private AircraftReport(Builder builder) {
        coordinate = builder.coordinate;
        identifier = builder.identifier;
        reportType = builder.reportType;
        turbulenceConditions = builder.turbulenceConditions;
        icingConditions = builder.icingConditions;
        skyConditions = builder.skyConditions;
        elevation = builder.elevation;
        weatherEncoded = builder.weatherEncoded;
        weatherDecoded = builder.weatherDecoded;
        rawText = builder.rawText;
        temperature = builder.temperature;
        windSpeed = builder.windSpeed;
        windDirection = builder.windDirection;
        windVerticalGust = builder.windVerticalGust;
        flightLevel = builder.flightLevel;
    }
}
