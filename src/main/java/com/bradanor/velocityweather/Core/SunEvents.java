/*
 * An immutable record of one type string's sun events: set, rise, dawn, dusk and noon times. It is
 * made only through builder(type), whose chained setters fill the times and whose build() copies
 * them into the final fields; any time never set stays null.
 */
package com.bradanor.velocityweather.Core;

import java.util.Date;

public final class SunEvents {
    public final String type;
    public final Date setTime;
    public final Date riseTime;
    public final Date dawnTime;
    public final Date duskTime;
    public final Date noonTime;

    public static Builder builder(String type) {
        return new Builder(type);
    }

    /**
     * A mutable collector: each setter returns the same Builder so calls chain, and the type is
     * fixed when the builder is created.
     */
    public static final class Builder {
        private final String type;
        private Date setTime;
        private Date riseTime;
        private Date dawnTime;
        private Date duskTime;
        private Date noonTime;

        private Builder(String type) {
            this.type = type;
        }

        public Builder setTime(Date val) {setTime = val; return this;}
        public Builder riseTime(Date val) {riseTime = val; return this;}
        public Builder dawnTime(Date val) {dawnTime = val; return this;}
        public Builder duskTime(Date val) {duskTime = val; return this;}
        public Builder noonTime(Date val) {noonTime = val; return this;}

        public SunEvents build() {
            return new SunEvents(this);
        }
    }

    private SunEvents(Builder builder) {
        type = builder.type;
        setTime = builder.setTime;
        riseTime = builder.riseTime;
        dawnTime = builder.dawnTime;
        duskTime = builder.duskTime;
        noonTime = builder.noonTime;
    }
}
