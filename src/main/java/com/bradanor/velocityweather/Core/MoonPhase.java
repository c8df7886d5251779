/*
 * Describes a moon phase. builder() requires the phase string, and the illuminated value and last
 * new moon date are optional chained settings.
 */
package com.bradanor.velocityweather.Core;

import java.util.Date;

public final class MoonPhase {
    public final String phase;
    public final DataValue illuminated;
    public final Date lastNewMoon;

    public static Builder builder(String phase) {
        return new Builder(phase);
    }

    public static final class Builder {
        private final String phase;
        private DataValue illuminated;
        private Date lastNewMoon;

        private Builder(String phase) {
            this.phase = phase;
        }

        public Builder illuminated(DataValue val) {illuminated = val; return this;}
        public Builder lastNewMoon(Date val) {lastNewMoon = val; return this;}

        /**
         * Fields never set remain null. Each call takes a snapshot of the builder's values at that
         * moment.
         */
        public MoonPhase build() {
            return new MoonPhase(this);
        }
    }

    private MoonPhase(Builder builder) {
        phase = builder.phase;
        illuminated = builder.illuminated;
        lastNewMoon = builder.lastNewMoon;
    }
}
