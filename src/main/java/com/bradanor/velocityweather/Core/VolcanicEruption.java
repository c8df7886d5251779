/*
 * Holds one volcanic ash advisory as an immutable value: the advisory text fields, the volcano's
 * identity and location, and lists of observed and forecast ash areas, each outlined by a polygon
 * of LatLng points. Every object is made through a nested Builder. Its setters return the builder
 * itself so calls can be chained, and its build() hands the builder to a private constructor. The
 * outer record and its Observation and Forecast entries follow the same pattern, so a caller
 * builds the entries first and passes them in as lists. Every list is exposed read-only and is
 * never null.
 */
package com.bradanor.velocityweather.Core;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class VolcanicEruption {
    public final String advisoryNumber;
    public final String advisorySource;
    public final String advisoryAviationColorCode;
    public final String advisoryEruptionRawText;
    public final Date advisoryEruptionTime;
    public final String advisoryRemarks;
    public final String advisoryNext;
    public final String volcanoName;
    /**
     * This field is primitive, so an eruption built without calling volcanoNumber() reports 0
     * rather than null.
     */
    public final int volcanoNumber;
    public final String volcanoArea;
    public final LatLng volcanoCoordinate;
    public final DataValue volcanoSummitElevation;
    /**
     * Never null, because the constructor substitutes an empty list when the builder got none.
     */
    public final List<Observation> observations;
    public final List<Forecast> forecasts;

    /**
     * Reads each builder field once; any field that was never set arrives as null, or as 0 for
     * volcanoNumber.
     */
    private VolcanicEruption(Builder builder) {
        this.advisoryNumber = builder.advisoryNumber;
        this.advisorySource = builder.advisorySource;
        this.advisoryAviationColorCode = builder.advisoryAviationColorCode;
        this.advisoryEruptionRawText = builder.advisoryEruptionRawText;
        this.advisoryEruptionTime = builder.advisoryEruptionTime;
        this.advisoryRemarks = builder.advisoryRemarks;
        this.advisoryNext = builder.advisoryNext;
        this.volcanoName = builder.volcanoName;
        this.volcanoNumber = builder.volcanoNumber;
        this.volcanoArea = builder.volcanoArea;
        this.volcanoCoordinate = builder.volcanoCoordinate;
        this.volcanoSummitElevation = builder.volcanoSummitElevation;
        // Collections.unmodifiableList wraps the builder's list instead of copying it. Callers get
        // UnsupportedOperationException on add or remove, but the list passed to observations()
        // stays the backing store, so changes made to it afterwards still show through. A null
        // list becomes the immutable empty list.
        this.observations = builder.observations != null ? Collections.unmodifiableList(builder.observations) : Collections.<Observation>emptyList();
        this.forecasts = builder.forecasts != null ? Collections.unmodifiableList(builder.forecasts) : Collections.<Forecast>emptyList();
    }

    /**
     * Returns a fresh builder on each call; build() may be called more than once on the same
     * builder, and the objects built that way share the same list instances.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * One observed ash area: its raw advisory text, its issue time kept as an unparsed string, and
     * its outline polygon.
     */
    public static final class Observation {
        public final String rawText;
        public final String issueTime;
        public final List<LatLng> polygon;

        private Observation(Builder builder) {
            this.rawText = builder.rawText;
            this.issueTime = builder.issueTime;
            // Follows the same null-to-empty rule as the outer lists, so polygon can be iterated
            // without a null check; an empty list means no outline was supplied.
            this.polygon = builder.polygon != null ? Collections.unmodifiableList(builder.polygon) : Collections.<LatLng>emptyList();
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private String rawText;
            private String issueTime;
            private List<LatLng> polygon;

            public Builder rawText(String val) {
                rawText = val;
                return this;
            }

            public Builder issueTime(String val) {
                issueTime = val;
                return this;
            }

            public Builder polygon(List<LatLng> val) {
                polygon = val;
                return this;
            }

            public Observation build() {
                return new Observation(this);
            }
        }
    }

    /**
     * One forecast ash area, shaped like Observation but carrying validTime in place of issueTime.
     */
    public static final class Forecast {
        public final String rawText;
        public final String validTime;
        public final List<LatLng> polygon;

        private Forecast(Builder builder) {
            this.rawText = builder.rawText;
            this.validTime = builder.validTime;
            this.polygon = builder.polygon != null ? Collections.unmodifiableList(builder.polygon) : Collections.<LatLng>emptyList();
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private String rawText;
            private String validTime;
            private List<LatLng> polygon;

            /**
             * Private, so instances come only from Forecast.builder().
             */
            private Builder() {
            }

            public Builder rawText(String val) {
                rawText = val;
                return this;
            }

            public Builder validTime(String val) {
                validTime = val;
                return this;
            }

            public Builder polygon(List<LatLng> val) {
                polygon = val;
                return this;
            }

            public Forecast build() {
                return new Forecast(this);
            }
        }
    }

    /**
     * Mutable staging area for the outer record; setters overwrite, so calling one twice keeps the
     * last value.
     */
    public static final class Builder {
        private String advisoryNumber;
        private String advisorySource;
        private String advisoryAviationColorCode;
        private String advisoryEruptionRawText;
        private Date advisoryEruptionTime;
        private String advisoryRemarks;
        private String advisoryNext;
        private String volcanoName;
        private int volcanoNumber;
        private String volcanoArea;
        private LatLng volcanoCoordinate;
        private DataValue volcanoSummitElevation;
        private List<Observation> observations;
        private List<Forecast> forecasts;

        public Builder advisoryNumber(String val) {
            advisoryNumber = val;
            return this;
        }

        public Builder advisorySource(String val) {
            advisorySource = val;
            return this;
        }

        public Builder advisoryAviationColorCode(String val) {
            advisoryAviationColorCode = val;
            return this;
        }

        public Builder advisoryEruptionRawText(String val) {
            advisoryEruptionRawText = val;
            return this;
        }

        public Builder advisoryEruptionTime(Date val) {
            advisoryEruptionTime = val;
            return this;
        }

        public Builder advisoryRemarks(String val) {
            advisoryRemarks = val;
            return this;
        }

        public Builder advisoryNext(String val) {
            advisoryNext = val;
            return this;
        }

        public Builder volcanoName(String val) {
            volcanoName = val;
            return this;
        }

        public Builder volcanoNumber(int val) {
            volcanoNumber = val;
            return this;
        }

        public Builder volcanoArea(String val) {
            volcanoArea = val;
            return this;
        }

        public Builder volcanoCoordinate(LatLng val) {
            volcanoCoordinate = val;
            return this;
        }

        public Builder volcanoSummitElevation(DataValue val) {
            volcanoSummitElevation = val;
            return this;
        }

        /**
         * The list is kept by reference, so the built eruption reads through it rather than from a
         * snapshot.
         */
        public Builder observations(List<Observation> val) {
            observations = val;
            return this;
        }

        public Builder forecasts(List<Forecast> val) {
            forecasts = val;
            return this;
        }

        public VolcanicEruption build() {
            return new VolcanicEruption(this);
        }
    }
}
