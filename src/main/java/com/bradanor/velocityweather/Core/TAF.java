/*
 * Holds one decoded forecast report as an immutable value: a station identifier and coordinate,
 * elevation, raw and remark text, several time strings, and an ordered list of Forecast periods.
 * Each Forecast carries wind, visibility, temperature, altimeter and weather data, plus lists of
 * SkyCondition, IcingCondition and TurbulenceCondition entries. Every type is created only through
 * its nested Builder. Callers set values with chained setters in any order, and build() then hands
 * the builder to a private constructor that copies each value into a final field. List fields that
 * were never set become empty lists rather than null, and lists that were set are exposed as
 * read-only views.
 */
package com.bradanor.velocityweather.Core;

import com.google.android.gms.maps.model.LatLng;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;

/**
 * Every field is public and final and is assigned only in the private constructor, so a built TAF
 * changes only if a list it wraps is changed elsewhere.
 */
public final class TAF {
    public final String identifier;
    public final LatLng coordinate;
    public final DataValue elevation;
    public final String remarks;
    public final String rawText;
    /**
     * The time fields are stored exactly as given to the builder; nothing here parses them or
     * checks their format or order.
     */
    public final String bulletinTime;
    public final String issueTime;
    public final String validBegin;
    public final String validEnd;
    /**
     * Never null, because the constructor puts an empty list in place of a null builder list.
     */
    public final List<Forecast> forecasts;

    /**
     * One forecast period within the report, immutable after build() and filled only from
     * Forecast.Builder.
     */
    public static final class Forecast {
        public final String undecodedRawText;
        public final String weatherEncoded;
        public final String weatherDecoded;
        /**
         * Expected to hold TEMPORARY, BECOMING, FROM or PROBABILITY. A builder that never calls
         * changeIndicatorValue() leaves 0, which reads as TEMPORARY.
         */
        public final @ChangeIndicator  int changeIndicatorValue;
        public final String changeIndicatorTime;
        public final DataValue changeIndicatorProbability;
        public final DataValue windSpeed;
        public final DataValue windDirection;
        /**
         * Unlike the other wind values this is a bare float, so an unset gust (builder default
         * 0.0f) cannot be told apart from a gust of 0.
         */
        public final float windGust;
        public final DataValue windShear;
        public final DataValue windShearHeight;
        public final DataValue windShearDirection;
        public final DataValue visibility;
        public final String temperatureTime;
        public final DataValue temperatureSurface;
        public final DataValue temperatureMin;
        public final DataValue temperatureMax;
        public final DataValue altimeter;
        public final String validBegin;
        public final String validEnd;
        /**
         * A plain int with no constants defined in this class; an unset builder gives 0.
         */
        public final int flightCategory;
        public final List<SkyCondition> skyConditions;
        public final List<IcingCondition> icingConditions;
        public final List<TurbulenceCondition> turbulenceConditions;

        /**
         * Its value of -1 differs from every change-indicator constant (0 to 3), so it cannot be
         * mistaken for one of them.
         */
        public static final int NO_DATA = -1;

        /**
         * Marks ints that hold one of the four constants below. With SOURCE retention it is
         * dropped at compile time, and nothing enforces the range at compile time or at run time.
         */
        @Retention(RetentionPolicy.SOURCE)
        public  @interface ChangeIndicator {}
        public static final int TEMPORARY = 0;
        public static final int BECOMING  = 1;
        public static final int FROM      = 2;
        public static final int PROBABILITY = 3;

        /**
         * One sky-condition entry holding a cover code, a base value and a cloud-type code.
         */
        public static final class SkyCondition {
            /**
             * One of the SkyCover constants. The builder gives this no default, so an entry built
             * without skyCover() gets 0, which equals NSC.
             */
            public final  @SkyCover int skyCover;
            public final DataValue base;
            /**
             * One of CB, CU or TCU, or NO_DATA when the builder's cloudType() was never called.
             */
            public final  @CloudType int cloudType;

            /**
             * Used as the builder's default for cloudType; -1 differs from every SkyCover code (0
             * to 7) and every CloudType code (0 to 2).
             */
            public static final int NO_DATA = -1;

            @Retention(RetentionPolicy.SOURCE)
            public @interface SkyCover {
            }

            /**
             * The cover codes fill 0 to 7 with no gaps, but NSC is 0 and SKC is 1, so any ordering
             * by value follows these numbers rather than the order written here.
             */
            public static final int SKC  = 1;
            public static final int NSC  = 0 ;
            public static final int CLR  = 2;
            public static final int FEW  = 3;
            public static final int SCT  = 4;
            public static final int BKN  = 5;
            public static final int OVC  = 6;
            public static final int OVX  = 7;

            @Retention(RetentionPolicy.SOURCE)
            public @interface CloudType {
            }
            /**
             * The cloud-type codes 0 to 2 overlap numerically with the SkyCover codes, so an int
             * on its own does not say which set it came from.
             */
            public static final int CB  = 0;
            public static final int CU  = 1;
            public static final int TCU = 2;

            private SkyCondition(TAF.Forecast.SkyCondition.Builder builder) {
                this.skyCover = builder.skyCover;
                this.base = builder.base;
                this.cloudType = builder.cloudType;
            }

            public static TAF.Forecast.SkyCondition.Builder builder() {
                return new TAF.Forecast.SkyCondition.Builder();
            }

            /**
             * Mutable and reusable. Each build() copies the current values into new final fields,
             * so reassigning a builder value afterwards leaves entries already built unchanged.
             */
            public static final class Builder {
                private int skyCover;
                private DataValue base;
                /**
                 * Defaults to NO_DATA so that a missing cloud type is distinguishable from CB,
                 * which is 0.
                 */
                private int cloudType = NO_DATA;

                public TAF.Forecast.SkyCondition.Builder skyCover(int val) {
                    skyCover = val;
                    return this;
                }

                public TAF.Forecast.SkyCondition.Builder base(DataValue val) {
                    base = val;
                    return this;
                }

                public TAF.Forecast.SkyCondition.Builder cloudType(int val) {
                    cloudType = val;
                    return this;
                }

                public TAF.Forecast.SkyCondition build() {
                    return new TAF.Forecast.SkyCondition(this);
                }
            }
        }

        /**
         * One icing entry with an int intensity and a pair of altitudes. Nothing here checks that
         * altitudeMin lies below altitudeMax, and intensity has no named constants in this class.
         */
        public static final class IcingCondition {
            public final int intensity;
            public final DataValue altitudeMin;
            public final DataValue altitudeMax;

            private IcingCondition(TAF.Forecast.IcingCondition.Builder builder) {
                this.intensity = builder.intensity;
                this.altitudeMin = builder.altitudeMin;
                this.altitudeMax = builder.altitudeMax;
            }

            public static TAF.Forecast.IcingCondition.Builder builder() {
                return new TAF.Forecast.IcingCondition.Builder();
            }

            /**
             * Every value is optional: intensity defaults to 0 and both altitudes default to null.
             */
            public static final class Builder {
                private int intensity;
                private DataValue altitudeMin;
                private DataValue altitudeMax;

                public TAF.Forecast.IcingCondition.Builder intensity(int val) {
                    intensity = val;
                    return this;
                }

                public TAF.Forecast.IcingCondition.Builder altitudeMin(DataValue val) {
                    altitudeMin = val;
                    return this;
                }

                public TAF.Forecast.IcingCondition.Builder altitudeMax(DataValue val) {
                    altitudeMax = val;
                    return this;
                }

                public TAF.Forecast.IcingCondition build() {
                    return new TAF.Forecast.IcingCondition(this);
                }
            }
        }

        /**
         * Keeps the intensity both as encoded text and in decoded form. The two strings are set
         * independently, and nothing keeps them in agreement.
         */
        public static final class TurbulenceCondition {
            public final String intensityEncoded;
            public final String intensityDecoded;

            public final DataValue altitudeMin;
            public final DataValue altitudeMax;

            private TurbulenceCondition(TAF.Forecast.TurbulenceCondition.Builder builder) {
                this.intensityEncoded = builder.intensityEncoded;
                this.intensityDecoded = builder.intensityDecoded;
                this.altitudeMin = builder.altitudeMin;
                this.altitudeMax = builder.altitudeMax;
            }

            public static TAF.Forecast.TurbulenceCondition.Builder builder() {
                return new TAF.Forecast.TurbulenceCondition.Builder();
            }

            /**
             * Any value whose setter is never called stays null.
             */
            public static final class Builder {
                private String intensityEncoded;
                private String intensityDecoded;
                private DataValue altitudeMin;
                private DataValue altitudeMax;

                public TAF.Forecast.TurbulenceCondition.Builder intensityEncoded(String val) {
                    intensityEncoded = val;
                    return this;
                }

                public TAF.Forecast.TurbulenceCondition.Builder intensityDecoded(String val) {
                    intensityDecoded = val;
                    return this;
                }

                public TAF.Forecast.TurbulenceCondition.Builder altitudeMin(DataValue val) {
                    altitudeMin = val;
                    return this;
                }

                public TAF.Forecast.TurbulenceCondition.Builder altitudeMax(DataValue val) {
                    altitudeMax = val;
                    return this;
                }

                public TAF.Forecast.TurbulenceCondition build() {
                    return new TAF.Forecast.TurbulenceCondition(this);
                }
            }
        }

        /**
         * Copies each scalar value straight from the builder, then handles the three lists
         * separately.
         */
        private Forecast(TAF.Forecast.Builder builder) {
            this.undecodedRawText = builder.undecodedRawText;
            this.weatherEncoded = builder.weatherEncoded;
            this.weatherDecoded = builder.weatherDecoded;
            this.changeIndicatorValue = builder.changeIndicatorValue;
            this.changeIndicatorTime = builder.changeIndicatorTime;
            this.changeIndicatorProbability = builder.changeIndicatorProbability;
            this.windSpeed = builder.windSpeed;
            this.windDirection = builder.windDirection;
            this.windGust = builder.windGust;
            this.windShear = builder.windShear;
            this.windShearHeight = builder.windShearHeight;
            this.windShearDirection = builder.windShearDirection;
            this.visibility = builder.visibility;
            this.temperatureTime = builder.temperatureTime;
            this.temperatureSurface = builder.temperatureSurface;
            this.temperatureMin = builder.temperatureMin;
            this.temperatureMax = builder.temperatureMax;
            this.altimeter = builder.altimeter;
            this.validBegin = builder.validBegin;
            this.validEnd = builder.validEnd;
            this.flightCategory = builder.flightCategory;
            // A null builder list becomes the immutable empty list, so the three condition lists
            // can be iterated without null checks.
            if (builder.skyConditions != null) {
                // unmodifiableList returns a read-only view of the builder's list, not a copy, so
                // anything added to the original list after build() still appears here.
                this.skyConditions = Collections.unmodifiableList(builder.skyConditions);
            } else {
                this.skyConditions = Collections.emptyList();
            }
            if (builder.icingConditions != null) {
                this.icingConditions = Collections.unmodifiableList(builder.icingConditions);
            } else {
                this.icingConditions = Collections.emptyList();
            }
            if (builder.turbulenceConditions != null) {
                this.turbulenceConditions = Collections.unmodifiableList(builder.turbulenceConditions);
            } else {
                this.turbulenceConditions = Collections.emptyList();
            }
        }

        /**
         * Each call returns a new builder with every value at its Java default (null, 0 or 0.0f).
         */
        public static TAF.Forecast.Builder builder() {
            return new TAF.Forecast.Builder();
        }

        /**
         * Setters may be called in any order and more than once, and the last value wins. Nothing
         * has to be set before build().
         */
        public static final class Builder {
            private String undecodedRawText;
            private String weatherDecoded;
            private String weatherEncoded;
            /**
             * Defaults to 0, which is TEMPORARY and not NO_DATA.
             */
            private int changeIndicatorValue;
            private String changeIndicatorTime;
            private DataValue changeIndicatorProbability;
            private DataValue windSpeed;
            private DataValue windDirection;
            private float windGust;
            private DataValue windShear;
            private DataValue windShearHeight;
            private DataValue windShearDirection;
            private DataValue visibility;
            private String temperatureTime;
            private DataValue temperatureSurface;
            private DataValue temperatureMin;
            private DataValue temperatureMax;
            private DataValue altimeter;
            private String validBegin;
            private String validEnd;
            private int flightCategory;
            private List<SkyCondition> skyConditions;
            private List<IcingCondition> icingConditions;
            private List<TurbulenceCondition> turbulenceConditions;

            /**
             * Stores the reference as given; build() wraps this list rather than copying it.
             */
            public TAF.Forecast.Builder skyConditions(List<SkyCondition> val) {
                skyConditions = val;
                return this;
            }

            public TAF.Forecast.Builder icingConditions(List<IcingCondition> val) {
                icingConditions = val;
                return this;
            }

            public TAF.Forecast.Builder turbulenceConditions(List<TurbulenceCondition> val) {
                turbulenceConditions = val;
                return this;
            }

            public TAF.Forecast.Builder undecodedRawText(String val) {
                undecodedRawText = val;
                return this;
            }

            public TAF.Forecast.Builder weatherEncoded(String val) {
                weatherEncoded = val;
                return this;
            }

            public TAF.Forecast.Builder weatherDecoded(String val) {
                weatherDecoded = val;
                return this;
            }

            public TAF.Forecast.Builder changeIndicatorValue(int val) {
                changeIndicatorValue = val;
                return this;
            }

            public TAF.Forecast.Builder changeIndicatorTime(String val) {
                changeIndicatorTime = val;
                return this;
            }

            public TAF.Forecast.Builder changeIndicatorProbability(DataValue val) {
                changeIndicatorProbability = val;
                return this;
            }

            public TAF.Forecast.Builder windSpeed(DataValue val) {
                windSpeed = val;
                return this;
            }

            public TAF.Forecast.Builder windDirection(DataValue val) {
                windDirection = val;
                return this;
            }

            public TAF.Forecast.Builder windGust(float val) {
                windGust = val;
                return this;
            }

            public TAF.Forecast.Builder windShear(DataValue val) {
                windShear = val;
                return this;
            }

            public TAF.Forecast.Builder windShearHeight(DataValue val) {
                windShearHeight = val;
                return this;
            }

            public TAF.Forecast.Builder windShearDirection(DataValue val) {
                windShearDirection = val;
                return this;
            }

            public TAF.Forecast.Builder visibility(DataValue val) {
                visibility = val;
                return this;
            }

            public TAF.Forecast.Builder temperatureTime(String val) {
                temperatureTime = val;
                return this;
            }

            public TAF.Forecast.Builder temperatureSurface(DataValue val) {
                temperatureSurface = val;
                return this;
            }

            public TAF.Forecast.Builder temperatureMin(DataValue val) {
                temperatureMin = val;
                return this;
            }

            public TAF.Forecast.Builder temperatureMax(DataValue val) {
                temperatureMax = val;
                return this;
            }

            public TAF.Forecast.Builder altimeter(DataValue val) {
                altimeter = val;
                return this;
            }

            public TAF.Forecast.Builder validBegin(String val) {
                validBegin = val;
                return this;
            }

            public TAF.Forecast.Builder validEnd(String val) {
                validEnd = val;
                return this;
            }

            public TAF.Forecast.Builder flightCategory(int val) {
                flightCategory = val;
                return this;
            }

            /**
             * Can be called more than once. Each Forecast built this way wraps whatever list
             * objects the builder holds at that moment.
             */
            public TAF.Forecast build() {
                return new TAF.Forecast(this);
            }
        }
    }

    /**
     * identifier and coordinate come from the builder's final fields, which were fixed when
     * builder() was called.
     */
    private TAF(TAF.Builder builder) {
        this.identifier = builder.identifier;
        this.coordinate = builder.coordinate;
        this.elevation = builder.elevation;
        this.remarks = builder.remarks;
        this.rawText = builder.rawText;
        this.bulletinTime = builder.bulletinTime;
        this.issueTime = builder.issueTime;
        this.validBegin = builder.validBegin;
        this.validEnd = builder.validEnd;
        // Null means no forecasts were set, and it is replaced with an empty list so that
        // forecasts is never null. A non-null list is wrapped as a read-only view of the caller's
        // list.
        if (builder.forecasts != null) {
            this.forecasts = Collections.unmodifiableList(builder.forecasts);
        } else {
            this.forecasts = Collections.emptyList();
        }
    }

    /**
     * identifier and coordinate are the only values fixed at creation. The arguments come
     * coordinate first, then identifier, the reverse of the field order, and neither is checked
     * for null.
     */
    public static Builder builder(LatLng coordinate, String identifier) {
        return new TAF.Builder(coordinate, identifier);
    }

    /**
     * Holds the two required values as final fields and every other value as an optional setter.
     */
    public static final class Builder {
        private final String identifier;
        private final LatLng coordinate;
        private DataValue elevation;
        private String remarks;
        private String rawText;
        private String bulletinTime;
        private String issueTime;
        private String validBegin;
        private String validEnd;
        private List<Forecast> forecasts;

        private Builder(LatLng coordinate, String identifier) {
            this.identifier = identifier;
            this.coordinate = coordinate;
        }

        public Builder elevation(DataValue val) {
            elevation = val;
            return this;
        }

        public Builder remarks(String val) {
            remarks = val;
            return this;
        }

        public Builder rawText(String val) {
            rawText = val;
            return this;
        }

        public Builder bulletinTime(String val) {
            bulletinTime = val;
            return this;
        }

        public Builder issueTime(String val) {
            issueTime = val;
            return this;
        }

        public Builder validBegin(String val) {
            validBegin = val;
            return this;
        }

        public Builder validEnd(String val) {
            validEnd = val;
            return this;
        }

        public Builder forecasts(List<Forecast> val) {
            forecasts = val;
            return this;
        }

        public TAF build() {
            return new TAF(this);
        }
    }
}
