/*
 * Models chart sets in three nested levels, each an immutable value made by its own chained
 * Builder: a SIGWX has FlightLevel entries, and each FlightLevel has two lists of Forecast
 * entries, one for colour and one for monochrome images. Building runs bottom up, since a parent
 * builder takes already-built child lists. Every list field is normalized to an empty read-only
 * list when its builder got null, so readers never need null checks on lists, while scalar fields
 * are stored as given.
 */
package com.bradanor.velocityweather.Core;

import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class SIGWX {

    public final String name;

    public final String abbreviatedName;

    public final List<FlightLevel> flightLevels;

    public final String icaoCode;

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final class Builder {
        private String name;
        private String abbreviatedName;
        private List<FlightLevel> flightLevels;
        private String icaoCode;

        public Builder icaoCode(String val) {icaoCode = val; return this;}
        public Builder name(String val) {name = val; return this;}
        public Builder abbreviatedName(String val) {abbreviatedName = val; return this;}
        public Builder flightLevels(List<FlightLevel> val) {flightLevels = val; return this;}

        public SIGWX build() {
            return new SIGWX(this);
        }
    }

    private SIGWX(Builder builder) {
        icaoCode = builder.icaoCode;
        name = builder.name;
        abbreviatedName = builder.abbreviatedName;
        // Read-only view of the caller's list, not a copy; the empty-list fallback covers a null
        // from the builder.
        flightLevels =
                builder.flightLevels != null
                        ? Collections.unmodifiableList(builder.flightLevels)
                        : Collections.<FlightLevel>emptyList();
    }

    public static final class FlightLevel {
        public final List<Forecast> colorForecasts;
        public final List<Forecast> monochromeForecasts;

        public final String name;
        /**
         * max and min are plain ints with no ordering check, and both read 0 when their setters
         * are never called.
         */
        public final int max;
        public final int min;

        public static Builder builder() {
            return new Builder();
        }

        @SuppressWarnings("UnusedDeclaration")
        public static final class Builder {
            private String name;
            private int max;
            private int min;
            private List<Forecast> colorForecasts;
            private List<Forecast> monochromeForecasts;

            public Builder name(String val) {name = val; return this;}
            public Builder max(int val) {max = val; return this;}
            public Builder min(int val) {min = val; return this;}
            public Builder colorForecasts(List<Forecast> val) {colorForecasts = val; return this;}
            public Builder monochromeForecasts(List<Forecast> val) {monochromeForecasts = val; return this;}

            public FlightLevel build() {
                return new FlightLevel(this);
            }
        }

        private FlightLevel(Builder builder) {
            name = builder.name;
            max = builder.max;
            min = builder.min;
            // Each of the two lists is normalized on its own, so one can be empty while the other
            // holds forecasts.
            colorForecasts =
                    builder.colorForecasts != null
                            ? Collections.unmodifiableList(builder.colorForecasts)
                            : Collections.<Forecast>emptyList();
            monochromeForecasts =
                    builder.monochromeForecasts != null
                            ? Collections.unmodifiableList(builder.monochromeForecasts)
                            : Collections.<Forecast>emptyList();
        }

        /**
         * One image per issue and valid time; the URL is supplied already constructed, and both
         * Dates are kept by reference.
         */
        public static final class Forecast {
            public final Date issueTime;
            public final Date validTime;

            public final URL imageUrl;

            public static Builder builder() {
                return new Builder();
            }

            @SuppressWarnings("UnusedDeclaration")
            public static final class Builder {
                private Date issueTime;
                private Date validTime;
                private URL imageUrl;

                public Builder issueTime(Date val) {issueTime = val; return this;}
                public Builder validTime(Date val) {validTime = val; return this;}
                public Builder imageUrl(URL val) {imageUrl = val; return this;}

                public Forecast build() {
                    return new Forecast(this);
                }
            }

            /**
             * No field is checked, so a Forecast built with nothing set has three null fields.
             */
            private Forecast(Builder builder) {
                issueTime = builder.issueTime;
                validTime = builder.validTime;
                imageUrl = builder.imageUrl;
            }
        }
    }
}
