/*
 * Holds the winds-and-temperatures-aloft forecasts for one zone as an immutable value built
 * through chained builder setters. Each Forecast carries its issue time as a string, its validity
 * window as Dates and its raw text. The outer object exposes the forecasts as a read-only list
 * that is never null.
 */
package com.bradanor.velocityweather.Core;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class WindsAndTemperaturesAloft {
    public final String zoneId;
    public final List<Forecast> forecasts;

    private WindsAndTemperaturesAloft(Builder builder) {
        this.zoneId = builder.zoneId;
        // A null forecasts list becomes an empty one; a non-null list is wrapped, not copied, so
        // the builder's list stays the backing store.
        this.forecasts = builder.forecasts != null ? Collections.unmodifiableList(builder.forecasts) : Collections.<Forecast>emptyList();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Forecast {
        public final String issueTime;
        public final Date validBegin;
        public final Date validEnd;
        public final String rawText;

        /**
         * Neither Date is checked, so validBegin may be null or later than validEnd, exactly as
         * supplied.
         */
        private Forecast(Builder builder) {
            this.issueTime = builder.issueTime;
            this.validBegin = builder.validBegin;
            this.validEnd = builder.validEnd;
            this.rawText = builder.rawText;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private String issueTime;
            private Date validBegin;
            private Date validEnd;
            private String rawText;

            /**
             * Private, like the outer builder's constructor, so forecasts are made only through
             * Forecast.builder().
             */
            private Builder() {
            }

            public Builder issueTime(String val) {
                issueTime = val;
                return this;
            }

            public Builder validBegin(Date val) {
                validBegin = val;
                return this;
            }

            public Builder validEnd(Date val) {
                validEnd = val;
                return this;
            }

            public Builder rawText(String val) {
                rawText = val;
                return this;
            }

            public Forecast build() {
                return new Forecast(this);
            }
        }
    }

    public static final class Builder {
        private String zoneId;
        private List<Forecast> forecasts;

        private Builder() {
        }

        public Builder zoneId(String val) {
            zoneId = val;
            return this;
        }

        public Builder forecasts(List<Forecast> val) {
            forecasts = val;
            return this;
        }

        /**
         * Each call makes a new object from the current fields, so one builder can produce several
         * values that share the same list.
         */
        public WindsAndTemperaturesAloft build() {
            return new WindsAndTemperaturesAloft(this);
        }
    }
}
