/*
 * An immutable sun position: whether it is daylight, plus elevation and azimuth as DataValue
 * objects. builder(daylight) fixes the flag, its chained setters fill the two values, and build()
 * copies them; an unset value stays null.
 */
package com.bradanor.velocityweather.Core;

public final class SunPosition {
    public final boolean daylight;
    public final DataValue elevation;
    public final DataValue azimuth;

    public static Builder builder(boolean daylight) {
        return new Builder(daylight);
    }

    public static final class Builder {
        private final boolean daylight;
        private DataValue elevation;
        private DataValue azimuth;

        private Builder(boolean daylight) {
            this.daylight = daylight;
        }

        public Builder elevation(DataValue val) {elevation = val; return this;}
        public Builder azimuth(DataValue val) {azimuth = val; return this;}

        /**
         * Can be called more than once; each call yields a new object.
         */
        public SunPosition build() {
            return new SunPosition(this);
        }
    }

    private SunPosition(Builder builder) {
        daylight = builder.daylight;
        elevation = builder.elevation;
        azimuth = builder.azimuth;
    }
}
